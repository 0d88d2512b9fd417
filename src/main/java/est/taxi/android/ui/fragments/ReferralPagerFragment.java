/*
 * Hosts a three-page pager: the referral code page, a promotion page and a taxi services page,
 * with clickable tab headers above and an underline indicator bound to the pager. The arguments
 * carry the starting tab plus the referral code and URL, which the adapter forwards to the first
 * two pages. Tab label colours follow the current page: they are set once at creation and then
 * from the indicator's page-change callback. The header is pushed down by the status bar height,
 * and the stored tab is applied last, after the adapter and indicator exist.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.UnderlinePageIndicator;

import est.taxi.android.R;
import est.taxi.android.ui.fragments.services.TaxiServicesFragment;

import java.util.ArrayList;

public class ReferralPagerFragment extends BaseSearchFragment {

    private ViewPager viewPager;

    /**
     * selectedTab is expected to be 0, 1 or 2, matching the adapter positions.
     */
    public static ReferralPagerFragment newInstance(int selectedTab, String referralCode, String refCodeUrl) {

        Bundle args = new Bundle();
        args.putInt("selected_tab", selectedTab);
        args.putString("referral_code", referralCode);
        args.putString("referral_code_url", refCodeUrl);
        ReferralPagerFragment referralPagerFragment = new ReferralPagerFragment();

        referralPagerFragment.setArguments(args);

        return referralPagerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.f_referral_net, container, false);
        Typeface fontTitle = getAct().getLightFont();
        Typeface fontActionBarTitle = getAct().getRegularFont();

        TextView txvActions = (TextView) rootView.findViewById(R.id.txvActions);
        txvActions.setTypeface(fontTitle);
        TextView txvPromotion = (TextView) rootView.findViewById(R.id.txvPromotion);
        txvPromotion.setTypeface(fontTitle);
        TextView txvTaxiServices = (TextView) rootView.findViewById(R.id.txvTaxiServices);
        txvTaxiServices.setTypeface(fontTitle);


        // The order must match the adapter positions, because both colour loops use the list index
        // as the page number.
        final ArrayList<TextView> tabsTextViews = new ArrayList<>();
        tabsTextViews.add(txvActions);
        tabsTextViews.add(txvPromotion);
        tabsTextViews.add(txvTaxiServices);

        viewPager = (ViewPager) rootView.findViewById(R.id.vpReferralNet);

        // With three pages, a limit of two keeps every page alive from any position, so switching
        // tabs does not recreate them.
        viewPager.setOffscreenPageLimit(2);
        // Uses the child fragment manager so the pages belong to this fragment. Each getItem call
        // builds a new page from the current arguments.
        viewPager.setAdapter(new androidx.fragment.app.FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return ReferralCodeFragment.newInstance(getReferralCodeUrl(), getReferralCode());
                    case 1:
                        return ReferralPromotionFragment.newInstance(getReferralCodeUrl(), getReferralCode());
                    case 2:
                        return TaxiServicesFragment.newInstance();
                }
                // Not reached for positions the pager requests, since getCount limits them to 0
                // through 2.
                return null;
            }

        });

        TextView txvActionBarTitle = (TextView) rootView.findViewById(R.id.txvActionBarTitle);
        txvActionBarTitle.setTypeface(fontActionBarTitle);

        FrameLayout flActionBarTitle = (FrameLayout) rootView.findViewById(R.id.flActionBarTitle);
        final FrameLayout flMenuButton = (FrameLayout) rootView.findViewById(R.id.flActionMenuBarButton);

        flMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAct().openSideMenuIfEnabled();
            }
        });

        FrameLayout flTabActions = (FrameLayout) rootView.findViewById(R.id.flTabActions);
        // Each header maps to a fixed page index. The underline and label colours then follow
        // through the page-change callback rather than being set here.
        flTabActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        FrameLayout flTabPromotion = (FrameLayout) rootView.findViewById(R.id.flTabPromotion);
        flTabPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });
        FrameLayout flTabTaxiServices = (FrameLayout) rootView.findViewById(R.id.flTabTaxiServices);
        flTabTaxiServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
            }
        });

        UnderlinePageIndicator indicator = (UnderlinePageIndicator) rootView.findViewById(R.id.titles);

        indicator.setSelectedColor(getResources().getColor(R.color.color_side_menu_item_counter));
        indicator.setBackgroundColor(getResources().getColor(R.color.settings_fragment_actionbar_background_color));
        indicator.setViewPager(viewPager);
        indicator.setFades(false);

        // The listener is registered on the indicator, which is bound to the pager above and
        // passes page events on to it.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < tabsTextViews.size(); i++) {
                    if (i == position) {
                        tabsTextViews.get(i).setTextColor(getResources().getColor(R.color.settings_fragment_actionbar_active_tab_text_color));
                    } else {
                        tabsTextViews.get(i).setTextColor(getResources().getColor(R.color.settings_fragment_actionbar_inactive_tab_text_color));
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Aligns the underline with the pager before the stored tab is restored below.
        indicator.setCurrentItem(viewPager.getCurrentItem());

        // Colours the labels for the pager's current item now, since no page change has fired yet
        // at this point.
        for (int i = 0; i < tabsTextViews.size(); i++) {
            if (i == viewPager.getCurrentItem()) {
                tabsTextViews.get(i).setTextColor(getResources().getColor(R.color.settings_fragment_actionbar_active_tab_text_color));
            } else {
                tabsTextViews.get(i).setTextColor(getResources().getColor(R.color.settings_fragment_actionbar_inactive_tab_text_color));
            }
        }


        int statusBarHeight = getAct().getStatusBarManager().getStatusBarHeight();
        ViewGroup.MarginLayoutParams titleLayoutParams = (ViewGroup.MarginLayoutParams) flActionBarTitle.getLayoutParams();
        ViewGroup.MarginLayoutParams menuLayoutParams = (ViewGroup.MarginLayoutParams) flMenuButton.getLayoutParams();
        // Shifts the title and menu button down by the status bar height. The params are edited in
        // place, before the first layout pass; a zero height leaves the margins unchanged.
        if (statusBarHeight != 0) {
            titleLayoutParams.topMargin = titleLayoutParams.topMargin + statusBarHeight;
            menuLayoutParams.topMargin = menuLayoutParams.topMargin + statusBarHeight;
        }

        // Runs last so that any page change it causes reaches the colour listener. ViewPager
        // reports onPageSelected only when the index actually changes.
        restoreSelectedTab();

        return rootView;
    }

    @Override
    public String getScreenName() {
        return "FReferralNet";
    }

    /**
     * Returns null when there are no arguments or the key is missing, and the child pages receive
     * that value as-is.
     */
    private String getReferralCodeUrl() {
        String refCodeUrl = null;
        Bundle args = getArgs();
        if (args != null) {
            refCodeUrl = args.getString("referral_code_url");
        }

        return refCodeUrl;
    }

    private String getReferralCode() {
        String referralCode = null;
        Bundle args = getArgs();
        if (args != null) {
            referralCode = args.getString("referral_code");
        }

        return referralCode;
    }

    /**
     * Goes through the pager so that the indicator and label colours update by the same path as a
     * swipe.
     */
    private void selectTab(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * A missing key reads as 0, the first tab.
     */
    private void restoreSelectedTab() {
        Bundle args = getArgs();
        if (args != null) {
            int selectedTab = args.getInt("selected_tab");
            selectTab(selectedTab);
        }
    }

}
