/*
 * Builds a three-tab screen from a ViewPager, a row of tappable tab titles and an underline
 * indicator that follows the current page. Page changes reach a listener that recolors the titles,
 * and the same coloring runs once at creation for the starting page. Tapping a title, or passing a
 * tab number through newInstance, moves the pager through selectTab. The header views are pushed
 * down by the status bar height.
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
import est.taxi.android.utils.fonts.FontStorage;

import java.util.ArrayList;

public class AboutFragment extends BaseSearchFragment {
	ViewPager viewPager;
	FrameLayout titleFrame;
	FrameLayout sideMenuButton;

	/**
	 * The tab index is stored under "tabNum" and read back by readArguments at the end of
	 * onCreateView to pick the starting page.
	 */
	public static AboutFragment newInstance(int tabNum) {
		final Bundle args = new Bundle();
		args.putInt("tabNum", tabNum);
		final AboutFragment f = new AboutFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.f_about_pager, parent, false);
		viewPager = rootView.findViewById(R.id.vpPager);
		// With three pages, a limit of 2 keeps every page alive whichever one is selected: from
		// page 0, pages 1 and 2 are both within reach.
		viewPager.setOffscreenPageLimit(2);

		// The child fragment manager makes the page fragments belong to this fragment rather than
		// to the activity.
		final TabsPagerAdapter mTabsPagerAdapter = new TabsPagerAdapter(this.getChildFragmentManager());
		viewPager.setAdapter(mTabsPagerAdapter);

		TextView mainActionBarTitle = rootView.findViewById(R.id.actionBarTitle);
		TextView actionBarTitle0 = rootView.findViewById(R.id.tabTitle0);
		TextView actionBarTitle1 = rootView.findViewById(R.id.tabTitle1);
		TextView actionBarTitle2 = rootView.findViewById(R.id.tabTitle2);
		titleFrame = rootView.findViewById(R.id.actionBarTitleFrame);
		sideMenuButton = rootView.findViewById(R.id.sideMenuActionBarButton);
		FrameLayout tabTitleFrameL0 = rootView.findViewById(R.id.tabTitleFrameL0);
		FrameLayout tabTitleFrameL1 = rootView.findViewById(R.id.tabTitleFrameL1);
		FrameLayout tabTitleFrameL2 = rootView.findViewById(R.id.tabTitleFrameL2);
		sideMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				getAct().openSideMenuIfEnabled(); // Open sidemenu
			}
		});

		final ArrayList<TextView> tabTitles = new ArrayList<>();
		tabTitles.add(actionBarTitle0);
		tabTitles.add(actionBarTitle1);
		tabTitles.add(actionBarTitle2);

		final Typeface tfRegular = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
		final Typeface tfBold = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProItalic);
		mainActionBarTitle.setTypeface(tfBold);
		actionBarTitle0.setTypeface(tfRegular);
		actionBarTitle1.setTypeface(tfRegular);
		actionBarTitle2.setTypeface(tfRegular);

		final UnderlinePageIndicator pagerIndicator = rootView.findViewById(R.id.titles);
		pagerIndicator.setSelectedColor(getResources().getColor(R.color.color_side_menu_item_counter));
		pagerIndicator.setBackgroundColor(getResources().getColor(R.color.settings_fragment_actionbar_background_color));
		// setViewPager comes before the listener, because the indicator takes the pager's
		// page-change events and passes them on to the listener set on it.
		pagerIndicator.setViewPager(viewPager);
		pagerIndicator.setFades(false);
		pagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Only the title whose index equals position gets the active color. For example,
				// position 1 makes title 1 active and titles 0 and 2 inactive.
				for (int i = 0; i < tabTitles.size(); i++) {
					if (i == position) {
						tabTitles.get(i).setTextColor(getResources().getColor(R.color.settings_fragment_actionbar_active_tab_text_color));
					} else {
						tabTitles.get(i).setTextColor(getResources().getColor(R.color.settings_fragment_actionbar_inactive_tab_text_color));
					}
				}
			}

			@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override public void onPageScrollStateChanged(int arg0) {}
		});
		pagerIndicator.setCurrentItem(viewPager.getCurrentItem());

		// The listener has not fired for the page shown at creation, so the titles are colored
		// here once to match it.
		for (int i = 0; i < tabTitles.size(); i++) {
			if (i == viewPager.getCurrentItem()) {
				tabTitles.get(i).setTextColor(getResources().getColor(R.color.settings_fragment_actionbar_active_tab_text_color));
			} else {
				tabTitles.get(i).setTextColor(getResources().getColor(R.color.settings_fragment_actionbar_inactive_tab_text_color));
			}
		}

		tabTitleFrameL0.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				selectTab(0);
			}
		});

		tabTitleFrameL1.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				selectTab(1);
			}
		});

		tabTitleFrameL2.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				selectTab(2);
			}
		});

		final int topMarginFix = this.getAct().getStatusBarManager().getStatusBarHeight();
		final ViewGroup.MarginLayoutParams paramsTitleFrame = (ViewGroup.MarginLayoutParams) titleFrame.getLayoutParams();
		ViewGroup.MarginLayoutParams paramsSideMenuButton = (ViewGroup.MarginLayoutParams) sideMenuButton.getLayoutParams();
		// A status bar height of zero leaves both margins as the layout set them. Otherwise the
		// height is added to the margin objects already attached to the views.
		if (topMarginFix != 0) {
			paramsTitleFrame.topMargin += topMarginFix;
			paramsSideMenuButton.topMargin += topMarginFix;
		}

		// This runs last, so the jump to the requested tab goes through the listener and title
		// colors set up above.
		readArguments();

		return rootView;
	}

	private void selectTab(int i) {
		viewPager.setCurrentItem(i);
	}

	private void readArguments() {
		final Bundle args = this.getArgs();
		if (args != null) {
			// Bundle.getInt returns 0 when "tabNum" is absent, so a bundle without the key opens
			// the first tab.
			selectTab(args.getInt("tabNum"));
		}
	}

	public class TabsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		private final int pageCount = 3;

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 to 2 map to the news web page, feedback and program pages, in the same
			// order as tabTitle0 to tabTitle2 and their click handlers.
			switch (position) {
				case 0:
					return WebPageFragment.newInstance(getStringRes(R.string.url_news), false, true);
				case 1:
					return AboutFeedbackFragment.newInstance();
				case 2:
					return AboutProgramFragment.newInstance();
				default:
			}
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "Page " + position;
		}

		@Override
		public int getCount() {
			// This count of 3 must stay equal to the number of getItem cases and tab titles, or
			// pages and titles stop lining up.
			return pageCount;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public String getScreenName() {
		return "FAbout";
	}
}
