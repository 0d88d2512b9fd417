/*
 * Shows a driver card as three swipeable tabs with a title strip and an underline indicator.
 * DriverCardPagerAdapter creates the pages and keeps the fragment instance shown at each position,
 * so this fragment can reach live pages through getPage. Tapping a title frame and swiping both
 * move the same ViewPager, and the indicator's page listener recolours the titles to match. The
 * starting tab comes from the arguments set in newInstance. Each resume refreshes the current page
 * and the profile page, and may run a short fade on the tab indicator image.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.UnderlinePageIndicator;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.ui.fragments.drivercard.FDriverCardSecondTab;
import est.taxi.android.ui.fragments.drivercard.FDriverCardThirdTab;

import java.util.ArrayList;

public class DriverCardPagerFragment extends BaseSearchFragment {
    public static int tabNum;
    private ViewPager pager;
    private ImageView tabIndicator;

    /**
     * Builds the three tab fragments and records which instance the pager actually attached at
     * each position. Caching happens in instantiateItem rather than getItem because
     * FragmentPagerAdapter can hand back a fragment the FragmentManager already holds (after
     * recreation, for example) without calling getItem again.
     */
    public static class DriverCardPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * These three fields are set only in instantiateItem and stay null until the pager has
         * created that position.
         */
        private BaseFragment firstPage;
        private BaseFragment secondPage;
        private BaseFragment thirdPage;

        /**
         * The count must match the cases handled in getItem and getPage; a larger value would make
         * getItem return null for the extra positions.
         */
        private static int pageCount = 3;
        
        DriverCardPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return pageCount;

        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:                
                    return FDriverCardAboutMe.newInstance();
                case 1:                
                    return FDriverCardSecondTab.newInstance();
                case 2:                
                    return FDriverCardThirdTab.newInstance();
                default:
                    break;
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BaseFragment out = (BaseFragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    firstPage = out;
                    break;
                case 1:
                    secondPage = out;
                    break;
                case 2:
                    thirdPage = out;
                    break;
            }
            return out;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }
        
        /**
         * Returns null for numbers outside 0 to 2 and for pages not yet instantiated, so callers
         * must null-check the result.
         */
        public BaseFragment getPage(int number) {
            switch (number) {
                case 0:
                    return firstPage;
                case 1:
                    return secondPage;
                case 2:
                    return thirdPage;
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * The start tab goes into the fragment arguments under the key that restoreTab reads back.
     * Arguments are kept when the fragment is recreated, so the start tab survives recreation as
     * well.
     */
    public static DriverCardPagerFragment newInstance(int startTabNum) {
        DriverCardPagerFragment pagerFragment = new DriverCardPagerFragment();
        Bundle args = new Bundle();
        args.putInt("est.taxi.android.ui.fragments.tab_num", startTabNum);
        pagerFragment.setArguments(args);
        return pagerFragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pagerView = inflater.inflate(R.layout.f_drivercard_pager, container, false);
        
        Typeface robotoRegulat = getAct().getRegularFont();
        // Crear las paginas
        pager = (ViewPager) pagerView.findViewById(R.id.vpPager);
        // The adapter gets the child fragment manager, so the tab fragments are nested inside this
        // fragment and follow its lifecycle.
        pager.setAdapter(new DriverCardPagerAdapter(getChildFragmentManager()));

        // Cambiar la fuente
        ((TextView)pagerView.findViewById(R.id.actionBarTitle)).setTypeface(
                getAct().getLightFont()
                );

        ((TextView)pagerView.findViewById(R.id.actionBarChangeButton)).setTypeface(
                robotoRegulat
                );
        
        TextView tabTitle0 = (TextView)pagerView.findViewById(R.id.tabTitle0);
        tabTitle0.setTypeface(robotoRegulat);
        
        TextView tabTitle1 = (TextView)pagerView.findViewById(R.id.tabTitle1);
        tabTitle1.setTypeface(robotoRegulat);
        
        TextView tabTitle2 = (TextView)pagerView.findViewById(R.id.tabTitle2);
        tabTitle2.setTypeface(robotoRegulat);

        FrameLayout actionBarTitleFrame = (FrameLayout) pagerView.findViewById(R.id.actionBarTitleFrame);
        FrameLayout actionBarButton = (FrameLayout) pagerView.findViewById(R.id.sideMenuActionBarButton);
        actionBarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getAct().postToggleSideMenu();
            }
        });
        FrameLayout actionBarChangeButton = (FrameLayout) pagerView.findViewById(R.id.actionBarChangeButtonFrame);
        ((FrameLayout) pagerView.findViewById(R.id.tabTitleFrameL0)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectTab(0);
            }
        });
        
        ((FrameLayout) pagerView.findViewById(R.id.tabTitleFrameL1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectTab(1);
            }
        });
        
        ((FrameLayout) pagerView.findViewById(R.id.tabTitleFrameL2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectTab(2);
            }
        });
        
        tabIndicator = (ImageView) pagerView.findViewById(R.id.tabIndicator);
        
        // Preparar lista de titulos para fuentes y colores
        final ArrayList<TextView> tabTitles = new ArrayList<TextView>();
        tabTitles.add(tabTitle0);
        tabTitles.add(tabTitle1);
        tabTitles.add(tabTitle2);
        // setViewPager makes the indicator the pager's page-change listener. Further listeners are
        // therefore registered through the indicator's own setOnPageChangeListener, which forwards
        // the pager events to them.
        UnderlinePageIndicator titleIndicator = (UnderlinePageIndicator) pagerView.findViewById(R.id.titles);
        titleIndicator.setSelectedColor(getAppResources().getColor(R.color.color_side_menu_item_counter));
        titleIndicator.setBackgroundColor(getAppResources().getColor(R.color.settings_fragment_actionbar_background_color));
        titleIndicator.setViewPager(pager);
        titleIndicator.setFades(false);
       
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // List index equals page index, so the selected title gets the active colour and
                // every other title the inactive one.
                for(int i = 0; i < tabTitles.size(); i++) {
                    if (i == position) {
                        tabTitles.get(i).setTextColor(getAppResources().getColor(R.color.settings_fragment_actionbar_active_tab_text_color));
                    } else {
                        tabTitles.get(i).setTextColor(getAppResources().getColor(R.color.settings_fragment_actionbar_inactive_tab_text_color));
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
        // onPageSelected fires only when the page changes, so the colours for the page shown at
        // creation are applied here by hand.
        titleIndicator.setCurrentItem(pager.getCurrentItem());
        for(int i = 0; i < tabTitles.size(); i++) {
            if (i == pager.getCurrentItem()) {
                tabTitles.get(i).setTextColor(getAppResources().getColor(R.color.settings_fragment_actionbar_active_tab_text_color));
            } else {
                tabTitles.get(i).setTextColor(getAppResources().getColor(R.color.settings_fragment_actionbar_inactive_tab_text_color));
            }
        }
        
        // Abrir la pagina deseada
        restoreTab();

        // Asignar el margen superior del actionbar a los botones
        int extMarginTop = getAct().getStatusBarManager().getStatusBarHeight();
        ViewGroup.MarginLayoutParams flActionBarTitleFrameLp = (ViewGroup.MarginLayoutParams)actionBarTitleFrame.getLayoutParams();      
        ViewGroup.MarginLayoutParams flMenuActionBarButtonLp = (ViewGroup.MarginLayoutParams)actionBarButton.getLayoutParams();      
        // The status-bar height is added to the margins already in the layout params. A height of
        // 0 leaves them unchanged, and the changed params take effect on the next layout pass.
        if (extMarginTop != 0) {
            flActionBarTitleFrameLp.topMargin += extMarginTop;
            flMenuActionBarButtonLp.topMargin += extMarginTop;
        }

        return pagerView;
    }
    
    /**
     * Fades the image in over 0 to 400 ms, holds it visible, then fades it out from 1400 to 1800
     * ms. Alpha values inside an AnimationSet multiply, so the end state is 1 × 0 = 0. Fill-after
     * on both the animations and the set keeps the image fully transparent once the set finishes.
     * clearAnimation first drops any run still in progress.
     */
    private void animateIndicator(ImageView imageView) {
        AlphaAnimation alphaInAnimation = new AlphaAnimation(0.f,1.f);
        AlphaAnimation alphaOutAnimation = new AlphaAnimation(1.f,0.f);
        alphaInAnimation.setDuration(400);
        alphaInAnimation.setFillAfter(true);
        alphaOutAnimation.setDuration(400);
        alphaOutAnimation.setFillAfter(true);
        alphaOutAnimation.setStartOffset(alphaInAnimation.getStartOffset() + 1400);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        animationSet.addAnimation(alphaInAnimation);
        animationSet.addAnimation(alphaOutAnimation);
        imageView.clearAnimation();
        imageView.setAnimation(animationSet);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Обновляем информацию на текущей вкладке
        BaseFragment curFrag = ((DriverCardPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem());
        if (curFrag != null) curFrag.onResume();
        refreshProfilePage();
        // The fade runs only while the auth client's status is below 6.
        if (App.instance.getAuthClient().getStatus() < 6) {
            animateIndicator(tabIndicator);
        }
    }
    
    private void selectTab(int position) {
        pager.setCurrentItem(position);
    }
    
    /**
     * If there are no arguments, the pager stays on its current item. getInt returns 0 when the
     * key is absent, so the first tab is then selected.
     */
    private void restoreTab() {
        Bundle args = getArgs();
        if (args != null) {
            int tabNum = args.getInt("est.taxi.android.ui.fragments.tab_num");
            selectTab(tabNum);
        }        
    }

    public void refreshProfilePage() {
        // The cast relies on getItem putting an FDriverCardAboutMe at position 0. If that page has
        // not been instantiated, nothing is refreshed.
        FDriverCardAboutMe driverProfileFragment = (FDriverCardAboutMe) ((DriverCardPagerAdapter) pager.getAdapter()).getPage(0);
        if (driverProfileFragment != null) {
            driverProfileFragment.updateProfileInfo();
            driverProfileFragment.loadAvatar();
        }
    }

    @Override
    public String getScreenName() {
        return "FDriverCard";
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press unhandled here.
        return false;
    }
}
