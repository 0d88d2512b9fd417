/*
 * Renders one slide: the name of the person who used the referral code, the code itself and the
 * welcome bonus, all read from the arguments that newInstance sets. The usage object travels as a
 * Serializable and is cast back when read. Fonts come from the hosting activity: regular for the
 * name, thin for the code and the bonus.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import est.taxi.android.R;
import est.taxi.android.json.PsgrUnreadRefcodeUsage;

/**
 * One slide of ReferralCodeSliderFragment: who used the referral code and the welcome bonus.
 */
public class SliderContentFragment extends BaseFragment {

    public static SliderContentFragment newInstance(PsgrUnreadRefcodeUsage usage, String referralCode) {
        SliderContentFragment fragment = new SliderContentFragment();
        Bundle args = new Bundle();
        args.putSerializable("usage", usage);
        args.putString("referral_code", referralCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_used_ref_code_slider_item, container, false);
        PsgrUnreadRefcodeUsage usage = (PsgrUnreadRefcodeUsage) getArgs().getSerializable("usage");
        String referralCode = getArgs().getString("referral_code");

        TextView personName = (TextView) v.findViewById(R.id.txvPersonName);
        personName.setTypeface(getAct().getRegularFont());
        personName.setText(usage.getPersonName());

        TextView code = (TextView) v.findViewById(R.id.txvReferralCode);
        code.setTypeface(getAct().getThinFont());
        code.setText(referralCode);

        TextView bonus = (TextView) v.findViewById(R.id.txvWelcomeBonus);
        bonus.setTypeface(getAct().getThinFont());
        // With no welcome bonus the text view keeps whatever the layout gives it; otherwise the
        // number is shown through String.valueOf, e.g. 150 becomes "150".
        if (usage.getWelcomeBonus() != null) {
            bonus.setText(String.valueOf(usage.getWelcomeBonus()));
        }
        return v;
    }

    @Override
    public String getScreenName() {
        return "FUnreadReferralCodeSlide";
    }
}
