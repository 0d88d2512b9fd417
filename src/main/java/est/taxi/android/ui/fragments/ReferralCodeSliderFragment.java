package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PsgrUnreadRefcodeUsage;
import est.taxi.android.network.RequestSender;

import java.util.List;

public class ReferralCodeSliderFragment extends BaseSearchFragment {

    private PsgrUnreadRefcodeUsage currentUsage;
    private List<PsgrUnreadRefcodeUsage> unreadUsages;
    private LinearLayout dotsContainer;

    public static ReferralCodeSliderFragment newInstance() {
        return new ReferralCodeSliderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_used_ref_code_slider, container, false);

        unreadUsages = App.instance.config.unreadUsages;

        dotsContainer = (LinearLayout) v.findViewById(R.id.llSliderDots);

        Button btnHaveRead = (Button) v.findViewById(R.id.btnHaveRead);
        btnHaveRead.setTypeface(getAct().getRegularFont());
        btnHaveRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
                RequestSender.sendReadRefcodeUsage(getActivity(), getUserId(), 0, currentUsage.getRefcodeId());
            }
        });

        ViewPager vp = (ViewPager) v.findViewById(R.id.vpSlider);
        vp.addOnPageChangeListener(pageChangeListener);
        vp.setAdapter(new androidx.fragment.app.FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int pos) {
                PsgrUnreadRefcodeUsage usage = unreadUsages.get(pos);
                return SliderContentFragment.newInstance(usage, getReferralCode());
            }

            @Override
            public int getCount() {
                return unreadUsages.size();
            }
        });

        updateDots(0);
        currentUsage = unreadUsages.get(0);

        return v;
    }

    private String getReferralCode() {
        return App.instance.preferences.getDeviceProfile().getTaxiName();
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {
            updateDots(pos);
            currentUsage = unreadUsages.get(pos);
        }

        @Override
        public void onPageScrolled(int pos, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int pos) {
        }
    };

    private void updateDots(int currentPosition) {
        TextView[] mDots = new TextView[unreadUsages.size()];
        int colorsActive = getResources().getColor(R.color.color_est_orange);
        int colorsInactive = getResources().getColor(R.color.color_drivercard_gray);
        dotsContainer.removeAllViews();
        for (int i = 0; i < mDots.length; i++) {
            mDots[i] = new TextView(getActivity());
            mDots[i].setText(Html.fromHtml("&#8226;"));
            mDots[i].setTextSize(25);
            mDots[i].setGravity(Gravity.START);
            mDots[i].setTypeface(getAct().getRegularFont());
            mDots[i].setTextColor(colorsInactive);
            mDots[i].setLayoutParams(getDefLp());
            dotsContainer.addView(mDots[i]);
        }

        if (mDots.length > 0) {
            mDots[currentPosition].setTextColor(colorsActive);
        }
    }

    private ViewGroup.LayoutParams getDefLp() {
        LinearLayout.LayoutParams def = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        def.setMargins(getAct().dpToPx(6), getAct().dpToPx(0), getAct().dpToPx(6), getAct().dpToPx(0));
        return def;
    }

    private long getUserId() {
        return App.instance.getAuthClient().getPersonId();
    }

    @Override
    public String getScreenName() {
        return "FUnreadReferralCodeSlider";
    }
}
