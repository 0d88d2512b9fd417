/*
 * Shows six level pages in a ViewPager with a TabLayout, and gives the tab texts the activity's
 * regular font. setupPager builds the pages once per view. Level 1 is either a web view page or a
 * referral list, chosen from the auth status and the referral lists in the app config. Level 2 is
 * a web view page and levels 3 to 6 are empty pages. The "driverReferrals" argument decides which
 * referral list is checked for level 1.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.ui.fragments.pages.EmptyLevelFragment;
import est.taxi.android.ui.fragments.pages.LevelWebViewFragment;

import java.util.ArrayList;
import java.util.List;

public class SixLevelFragment extends BaseFragment {

    public static SixLevelFragment newInstance(boolean inviteDriver) {
        Bundle b = new Bundle();
        SixLevelFragment fragment = new SixLevelFragment();
        b.putBoolean("driverReferrals", inviteDriver);
        fragment.setArguments(b);
        return fragment;
    }

    TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_six_level, container, false);

        ImageView imvMenuIcon = (ImageView) view.findViewById(R.id.imvMenuIcon);
        // Показываем боковое меню
        imvMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAct().openSideMenuIfEnabled();
            }
        });

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        setupPager(viewPager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        // setupWithViewPager creates one tab per adapter page with its title, so the adapter must
        // be set before this call and the fonts can only be applied after it.
        tabLayout.setupWithViewPager(viewPager);
        setTabFont(tabLayout);
        return view;
    }

    /**
     * Walks the TabLayout's first child, whose children are the tab views, and sets the font on
     * each TextView child of every tab. It depends on that inner view nesting of TabLayout.
     */
    public void setTabFont(TabLayout tabLayout) {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(getAct().getRegularFont());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The font is applied again on every resume, using the tabLayout kept from onCreateView.
        setTabFont(tabLayout);
    }

    private boolean isDriverReferrals() {
        Bundle b = getArgs();
        // Missing arguments give false, as does a bundle without the key.
        return b != null ? b.getBoolean("driverReferrals") : false;
    }

    private void setupPager(ViewPager viewPager) {
        SixLevelPagerAdapter pagerAdapter = new SixLevelPagerAdapter(getChildFragmentManager());

        BaseFragment webViewBaseFragment;

        webViewBaseFragment = LevelWebViewFragment.newInstance(1);

        int authState = App.instance.getAuthClient().getStatus();
        // The referral tab needs an auth status above 5 and a loaded config that has an active
        // referral list.
        boolean isAvailableReferralTab = authState > 5 && App.instance.config != null && App.instance.config.activeReferrals != null;

        // the first level shows the referral list when there are referrals of the requested kind
        if (isAvailableReferralTab &&
                App.instance.config != null &&
                App.instance.config.pendingReferrals != null &&
                App.instance.config.activeReferrals != null &&
                (isDriverReferrals() && App.instance.config.pendingReferrals.size() > 0 || !isDriverReferrals() && App.instance.config.activeReferrals.size() > 0)) {

            // For example, driverReferrals true with 2 pending referrals gives the referral list.
            // driverReferrals false with an empty active list keeps the web view page.
            webViewBaseFragment = ReferralListFragment.newInstance(isDriverReferrals(), 1);
        }

        // The order of the addPage calls fixes both the page positions and their titles.
        pagerAdapter.addPage(
                webViewBaseFragment,
                "Уровень 1");
        pagerAdapter.addPage(
                LevelWebViewFragment.newInstance(2),
                "Уровень 2");
        pagerAdapter.addPage(
                EmptyLevelFragment.newInstance(),
                "Уровень 3");
        pagerAdapter.addPage(
                EmptyLevelFragment.newInstance(),
                "Уровень 4");
        pagerAdapter.addPage(
                EmptyLevelFragment.newInstance(),
                "Уровень 5");
        pagerAdapter.addPage(
                EmptyLevelFragment.newInstance(),
                "Уровень 6");
        viewPager.setAdapter(pagerAdapter);
    }

    private static class SixLevelPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        /**
         * Fragments are created up front and handed out by index. Both lists grow together in
         * addPage, so index i refers to the same page in each.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        SixLevelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentStatePagerAdapter asks getItem only when it holds no instance for the
            // position, and it is given the prebuilt fragment. Positions must be below getCount.
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return titles.get(i);
        }
    }

    @Override
    public String getScreenName() {
        return "FSixLevel";
    }
}
