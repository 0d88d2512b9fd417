/*
 * Hosts three settings tabs in a ViewPager beneath a custom action bar whose tab titles, underline
 * indicator and side-menu button are wired up in onCreateView. The nested adapter builds the tab
 * fragments and records each one as the pager instantiates it, so onEvent can pass events on to
 * whichever tab is current. Arguments from newInstance choose the start page and whether the first
 * tab hides its widgets. Both are read back from the arguments bundle, and the start page is
 * applied only after the pager, adapter and indicator listener exist.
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
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.UnderlinePageIndicator;

import est.taxi.android.R;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.ui.fragments.pages.SecondSettingsTabFragment;
import est.taxi.android.ui.fragments.pages.ThirdSettingsTabFragment;

import java.util.ArrayList;

public class SettingsPagerFragment extends BaseContentFragment {
    private ViewPager pager;

    /**
     * Fixed three-page adapter. The page fragments it creates are added to the given fragment
     * manager, and the three fields only keep references to them for getTabFragment.
     */
    public static class SettingsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private static int PAGE_COUNT = 3;
        private BaseFragment firstTab;
        private BaseFragment secondTab;
        private BaseFragment thirdTab;
        /**
         * Passed unchanged to the first page through SystemSettingsFragment.newInstance.
         */
        private boolean hideWidgets;

        public SettingsPagerAdapter(FragmentManager fm, boolean hideWidgets) {
            super(fm);
            this.hideWidgets = hideWidgets;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 2 yield null; getCount keeps the pager within that range.
            switch (position) {
                case 0:
                    return SystemSettingsFragment.newInstance(hideWidgets);
                case 1:
                    return SecondSettingsTabFragment.newInstance();
                case 2:
                    return ThirdSettingsTabFragment.newInstance();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }

        // remembers the created tab fragments so events can be passed to the visible one
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either reuses the fragment already held by the fragment manager, for
            // example one restored after recreation, or creates it through getItem. The cached
            // field therefore holds the instance the pager displays, not a fresh newInstance
            // result. The cast requires every page from getItem to extend BaseFragment.
            BaseFragment f = (BaseFragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    firstTab = f;
                    break;
                case 1:
                    secondTab = f;
                    break;
                case 2:
                    thirdTab = f;
                    break;
            }
            return f;
        }

        /**
         * Returns null for a page the pager has not instantiated yet, or for a position outside 0
         * to 2, so callers must check the result.
         */
        public BaseFragment getTabFragment(int position) {
            switch (position) {
                case 0:
                    return firstTab;
                case 1:
                    return secondTab;
                case 2:
                    return thirdTab;
                default:
                    return null;
            }
        }
    }

    /**
     * startTab is stored under "number_of_tabs" and read back by applyInitialPage as a page index.
     * tabToShow is stored under "hide_widgets" and reaches the first tab through isHideWidgets.
     */
    public static SettingsPagerFragment newInstance(int startTab, boolean tabToShow) {
        SettingsPagerFragment f = new SettingsPagerFragment();
        Bundle b = new Bundle();
        b.putInt("number_of_tabs", startTab);
        b.putBoolean("hide_widgets", tabToShow);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_settings_pager, container, false);

        Typeface fontCapriola = getAct().getRegularFont();
        final Typeface fontRoboto = getAct().getRegularFont();

        pager = (ViewPager) view.findViewById(R.id.vpPager);

        // With three pages and a limit of two, every page stays within range of any current page.
        // For example, from page 0, pages 1 and 2 are both kept, so no tab fragment is destroyed
        // while swiping between them.
        pager.setOffscreenPageLimit(2);

        // The child fragment manager scopes the tab fragments to this fragment.
        SettingsPagerAdapter adapter = new SettingsPagerAdapter(getChildFragmentManager(), isHideWidgets());
        pager.setAdapter(adapter);

        ((TextView) view.findViewById(R.id.actionBarTitle)).setTypeface(fontRoboto);

        final TextView tabTitle0 = (TextView) view.findViewById(R.id.tabTitle0);
        tabTitle0.setTypeface(fontCapriola);
        final TextView tabTitle1 = (TextView) view.findViewById(R.id.tabTitle1);
        tabTitle1.setTypeface(fontCapriola);
        final TextView tabTitle2 = (TextView) view.findViewById(R.id.tabTitle2);
        tabTitle2.setTypeface(fontCapriola);

        // The index in this list matches the pager position, which both color loops below rely on.
        final ArrayList<TextView> tabViews = new ArrayList<TextView>();
        tabViews.add(tabTitle0);
        tabViews.add(tabTitle1);
        tabViews.add(tabTitle2);

        FrameLayout title = (FrameLayout) view.findViewById(R.id.actionBarTitleFrame);
        FrameLayout sideMenuButton = (FrameLayout) view.findViewById(R.id.sideMenuActionBarButton);

        sideMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getAct().openSideMenuIfEnabled();
            }
        });

        FrameLayout tabButton0 = (FrameLayout) view.findViewById(R.id.tabTitleFrameL0);
        tabButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPage(0);
            }
        });

        FrameLayout tabButton1 = (FrameLayout) view.findViewById(R.id.tabTitleFrameL1);
        tabButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPage(1);
            }
        });

        FrameLayout tabButton2 = (FrameLayout) view.findViewById(R.id.tabTitleFrameL2);
        tabButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPage(2);
            }
        });

        UnderlinePageIndicator titleIndicator = (UnderlinePageIndicator) view.findViewById(R.id.titles);

        titleIndicator.setSelectedColor(getResources().getColor(R.color.color_side_menu_item_counter));
        titleIndicator.setBackgroundColor(getResources().getColor(R.color.settings_fragment_actionbar_background_color));
        // setViewPager makes the indicator the pager's page listener. The listener set below
        // receives the page changes the indicator forwards, not calls made directly by the pager.
        titleIndicator.setViewPager(pager);
        titleIndicator.setFades(false);
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Recolors all three titles so only the one at the selected position is active.
                // For example, position 1 makes tabTitle1 active and tabTitle0 and tabTitle2
                // inactive.
                for (int i = 0; i < tabViews.size(); i++) {
                    if (i == position) {
                        tabViews.get(i).setTextColor(getResources().getColor(R.color.settings_fragment_actionbar_active_tab_text_color));
                    } else {
                        tabViews.get(i).setTextColor(getResources().getColor(R.color.settings_fragment_actionbar_inactive_tab_text_color));
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        titleIndicator.setCurrentItem(pager.getCurrentItem());

        // Page-change callbacks only come on a change, so the titles are colored once here for the
        // current page, which is 0 for a new adapter.
        for (int i = 0; i < tabViews.size(); i++) {
            if (i == pager.getCurrentItem()) {
                tabViews.get(i).setTextColor(getResources().getColor(R.color.settings_fragment_actionbar_active_tab_text_color));
            } else {
                tabViews.get(i).setTextColor(getResources().getColor(R.color.settings_fragment_actionbar_inactive_tab_text_color));
            }
        }

        // shift the action bar views below the status bar
        int statusBarHeight = getAct().getStatusBarManager().getStatusBarHeight();
        // Both casts assume the frames sit in a parent whose layout params are margin params.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
        ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) sideMenuButton.getLayoutParams();
        // The margins grow by the status bar height on the freshly inflated views; a height of 0
        // leaves the layout as inflated.
        if (statusBarHeight != 0) {
            lp.topMargin += statusBarHeight;
            lp2.topMargin += statusBarHeight;
        }

        // Runs last so that any page change it causes reaches the indicator listener and recolors
        // the titles. For example, startTab 2 moves the pager from 0 to 2 and tabTitle2 turns
        // active. A start tab of 0, or missing arguments, causes no change.
        applyInitialPage();

        return view;
    }

    private void selectPage(int number) {
        pager.setCurrentItem(number);
    }

    /**
     * getInt returns 0 when the key is absent, so the first page is the default.
     */
    private void applyInitialPage() {
        Bundle b = getArgs();
        if (b != null) {
            int startTab = b.getInt("number_of_tabs");
            selectPage(startTab);
        }
    }

    /**
     * Missing arguments and a bundle without the key both give false.
     */
    public boolean isHideWidgets() {
        Bundle b = getArgs();
        if (b != null) {
            return b.getBoolean("hide_widgets");
        } else {
            return false;
        }
    }

    @Override
    public void onEvent(ArgsBuilder b) {
        // The event is handled here first, then forwarded to the current tab only. Before
        // onCreateView the pager is null and nothing is forwarded; a tab not yet instantiated also
        // receives nothing.
        super.onEvent(b);
        if (pager != null) {
            SettingsPagerAdapter adapter = (SettingsPagerAdapter) pager.getAdapter();
            if (adapter != null) {
                BaseFragment f = adapter.getTabFragment(pager.getCurrentItem());
                if (f != null) {
                    f.onEvent(b);
                }
            }
        }
    }

    @Override
    public String getScreenName() {
        return "FSettings";
    }
}
