/*
 * Hosts the app's screens as a hand-kept stack of BaseFragment objects, mirrored by the support
 * FragmentManager back stack in the container view, beside a start-side drawer menu. pushFragment,
 * replaceFragment and replaceAllFragments add screens; popTopFragment, removeFragment and
 * popFragments take them off through removeFragmentInternal. The list and the back stack must
 * change together, since every accessor reads only the list. While the activity is paused, push,
 * replace and pop are queued and replayed in order on the next onStart. Opening or closing the
 * drawer switches fullscreen mode according to the type of the top fragment.
 */
package est.taxi.android.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.log.Logger;
import est.taxi.android.ui.fragments.BaseActionBarFragment;
import est.taxi.android.ui.fragments.BaseFragment;
import est.taxi.android.ui.fragments.BaseSearchFragment;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {
    /**
     * True from onPause or onStop until onResume or onStart; while true, stack operations are
     * queued in pendingOps.
     */
    private boolean paused = false;
    /**
     * Stays true until the first push or replace makes rootView visible; onCreate and onDestroy
     * set it back to true.
     */
    private boolean rootHidden = true;
    /**
     * Queued operations in call order; dispatchPendingOps replays them and then clears the list.
     */
    private ArrayList<PendingFragmentOp> pendingOps = new ArrayList();
    /**
     * Set in onDestroy and returned by the isDestroyed override below.
     */
    private boolean destroyed = false;
    /**
     * Only openSideMenuIfEnabled reads this; setDrawerEnabled writes it from the new top fragment.
     */
    private boolean drawerEnabled;

    @Override
    public void onLowMemory() {
        Logger.error(getClass().getSimpleName(), "onLowMemory: ");
        // Clears the image loader's cache and asks for collection and finalization before the
        // superclass handles the event.
        App.instance.getImageLoader().clearCache();
        System.gc();
        System.runFinalization();
        super.onLowMemory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootHidden = true;

        this.setContentView(R.layout.side_menu_with_container);
        // Created here because every stack method indexes into this list.
        fragmentStack = new ArrayList<>();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        ScrollView drawer = (ScrollView) findViewById(R.id.sideMenu);
        // Both drawers are 50 dp narrower than the screen. For example, a 1080 px screen at
        // density 3 gives 1080 − 150 = 930 px.
        drawer.getLayoutParams().width = size.x - dpToPx(50);

        FrameLayout rightDrawer = (FrameLayout) findViewById(R.id.sideMenuInvisibleDrawer);
        rightDrawer.getLayoutParams().width = size.x - dpToPx(50);

        sideMenuDrawer = (SideMenuDrawer) findViewById(R.id.drawer_layout);
        containerView = (FrameLayout) findViewById(R.id.container);
        rootView = (FrameLayout) findViewById(R.id.root);
        // The toggle's callbacks switch fullscreen on drawer open and close, and slide the content
        // along with the drawer.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, sideMenuDrawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // The stack is empty before the first push, so there is nothing to match against.
                if (getTopFragment() == null)
                    return;

                if (getTopFragment() instanceof BaseActionBarFragment || getTopFragment() instanceof BaseSearchFragment) {
                    hideSystemUi();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (getTopFragment() == null)
                    return;
                // Leaving the drawer over a toolbar screen brings the system bars back and
                // re-applies the translucent status bar. A search screen stays fullscreen.
                if (getTopFragment() instanceof BaseActionBarFragment) {
                    showSystemUi();
                    App.instance.getCurrentActivity().getStatusBarManager().applyTranslucentStatusBar();
                } else if (getTopFragment() instanceof BaseSearchFragment) {
                    hideSystemUi();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Shifts the content by the visible part of the drawer. A 930 px drawer at offset
                // 0.5 moves it 465 px right. The offset is also passed to SideMenuDrawer for its
                // touch handling.
                float moveFactor = drawerView.getWidth() * slideOffset;

                containerView.setTranslationX(moveFactor);
                sideMenuDrawer.setSlideOffset(slideOffset);
            }
        };
        sideMenuDrawer.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        sideMenuDrawer.setFocusableInTouchMode(false);
        // No scrim colour and no elevation, so the content slides beside the drawer instead of
        // being dimmed under it.
        sideMenuDrawer.setScrimColor(0);
        sideMenuDrawer.setDrawerElevation(0);

        // Kept invisible until the first pushFragment or replaceFragment shows it.
        rootView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        paused = false;
        // Runs after paused is cleared, so the replayed calls run now instead of queuing
        // themselves again. Queued operations are replayed only here, not in onResume.
        dispatchPendingOps();
        if (!rootHidden)
            restoreRootFragment();
    }

    private void dispatchPendingOps() {
        if (pendingOps.size() > 0) {
            // Replays the operations in the order they were recorded. Each type calls the public
            // method that queued it, except killFragment, which calls removeFragment.
            for (PendingFragmentOp op : pendingOps) {
                switch (op.type) {
                    case Add: {
                        this.pushFragment(op.fragment);
                        break;
                    }
                    case clearAndAdd: {
                        this.replaceFragment(op.fragment);
                        break;
                    }
                    case doBackStack: {
                        this.popBackStack();
                        break;
                    }
                    case killFragment: {
                        this.removeFragment(op.fragment);
                        break;
                    }
                }
            }
            pendingOps.clear();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rootHidden = true;
        destroyed = true;
    }

    public void openSideMenuIfEnabled() {

        if (drawerEnabled && sideMenuDrawer != null) {
            sideMenuDrawer.openDrawer(Gravity.START);
        }
    }

    public void closeSideMenu() {
        if (sideMenuDrawer != null) {
            sideMenuDrawer.closeDrawer(Gravity.START);
        }
    }


    public View getContentView() {
        // Returns the first child of the window's content frame, which is the layout set in
        // onCreate.
        ViewGroup view = findViewById(android.R.id.content);
        return view.getChildAt(0);
    }

    public boolean isSideMenuOpen() {
        return sideMenuDrawer.isDrawerOpen(Gravity.START);
    }

    public void pushFragment(BaseFragment newFragment) {
        // Requests made while finishing or destroyed are dropped, not queued.
        if (isFinishing())
            return;

        if (isDestroyed())
            return;

        if (paused) {
            pendingOps.add(new PendingFragmentOp(newFragment, OpType.Add));
            return;
        }

        if (rootHidden) {
            if (rootView != null) {
                rootView.setVisibility(View.VISIBLE);
            }
            rootHidden = false;
        }

        // Pushing a fragment of the same class as the current top is ignored, so repeated taps do
        // not stack duplicates.
        if (getTopFragment() != null && getTopFragment().getClass().equals(newFragment.getClass()))
            return;

        // The old top is paused only when the stack already holds two or more fragments, so a lone
        // root fragment is not paused.
        if (fragmentStack.size() > 1) {
            pauseTopFragment();
        }

        fragmentStack.add(newFragment);
        // The slide animations are used only for fragments that show a toolbar. The class's simple
        // name serves as both the fragment tag and the back-stack name.
        FragmentTransaction s = this.getSupportFragmentManager().beginTransaction();
        if (newFragment.isToolbarVisible())
            s.setCustomAnimations(R.anim.slide_right_in,
                    R.anim.slide_right_out,
                    R.anim.slide_right_in,
                    R.anim.slide_right_out);
        s.add(R.id.container, newFragment, newFragment.getClass().getSimpleName()).addToBackStack(newFragment.getClass().getSimpleName()).commitAllowingStateLoss();
        closeSideMenu();
    }

    public void replaceFragment(BaseFragment newFragment) {

        if (isFinishing())
            return;

        if (isDestroyed())
            return;

        if (paused) {
            pendingOps.add(new PendingFragmentOp(newFragment, OpType.clearAndAdd));
            return;
        }

        if (rootHidden) {
            if (rootView != null) {
                rootView.setVisibility(View.VISIBLE);
            }
            rootHidden = false;
        }

        // Clears the list and pops every support back-stack entry, so the new fragment becomes the
        // only one on both stacks.
        fragmentStack.clear();
        this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentStack.add(newFragment);
        this.getSupportFragmentManager().beginTransaction().add(R.id.container, newFragment, newFragment.getClass().getSimpleName()).addToBackStack(newFragment.getClass().getSimpleName()).commitAllowingStateLoss();
        closeSideMenu();

        System.gc();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean popBackStack() {
        // Same as popTopFragment without animation.
        return popTopFragment(false);
    }

    public boolean popTopFragment(boolean animate) {

        // While paused, a doBackStack is queued and false is returned, even though the pop happens
        // later.
        if (paused) {
            pendingOps.add(new PendingFragmentOp(null, OpType.doBackStack));
            return false;
        }

        if (fragmentStack.size() > 1) {
            BaseFragment top = fragmentStack.get(fragmentStack.size() - 1);
            // onBackPressed runs before isBackAllowed is checked, so the fragment can decide in
            // its handler whether it may close. true is returned whenever there are two or more
            // fragments, even if the top one stays.
            top.onBackPressed();
            if (top.isBackAllowed()) {
                removeFragmentInternal(top, !animate);
            }
            return true;
        }

        // A lone root fragment is never popped, so this returns false.
        return false;
    }

    public void removeFragment(BaseFragment fragment) {
        removeFragmentInternal(fragment, fragment.isDrawerEnabled());
    }

    public void replaceAllFragments(BaseFragment... fragments) {
        if (isFinishing())
            return;

        if (isDestroyed())
            return;

        if (fragments.length <= 0) {
            return;
        }

        // Clears both stacks, then adds each non-null fragment in its own transaction, in argument
        // order, so the last argument ends up on top. An empty argument list returns earlier and
        // leaves the stack untouched.
        fragmentStack.clear();
        this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        for (int i = 0; i < fragments.length; i++) {
            BaseFragment fragment = fragments[i];
            if (fragment == null)
                continue;

            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment, fragment.getClass().getSimpleName());
            transaction.addToBackStack(fragment.getClass().getSimpleName());
            transaction.setCustomAnimations(R.anim.slide_right_in,
                    R.anim.slide_right_out, 0, R.anim.slide_right_out);
            transaction.commitAllowingStateLoss();

            fragmentStack.add(fragment);
        }
    }

    private void removeFragmentInternal(BaseFragment currentFragment, boolean removeLast) {
        // A paused removal is queued as killFragment and replayed through removeFragment.
        if (paused) {
            pendingOps.add(new PendingFragmentOp(currentFragment, OpType.killFragment));
            return;
        }

        // Clears focus and hides the keyboard before the fragment leaves, even if the stack is too
        // short to remove it.
        currentFragment.clearFocus();
        currentFragment.hideKeyboard();

        // Pops the top support back-stack entry and removes the given fragment from the list. The
        // new top then sets the drawer lock and gets onResume called directly. With one fragment
        // or fewer, nothing is removed.
        if (fragmentStack.size() > 1) {
            this.getSupportFragmentManager().popBackStack();
            fragmentStack.remove(currentFragment);
            setDrawerEnabled(fragmentStack.get(fragmentStack.size() - 1).isSideMenuEnabled());
            fragmentStack.get(fragmentStack.size() - 1).onResume();

            System.gc();
        }
    }

    public boolean popFragments(int popCount) {

        // Removes popCount + 1 fragments and always keeps at least one. With 5 fragments and
        // popCount 2, 5 > 3, so three are removed and two remain. With 3 fragments, 3 <= 3 returns
        // false.
        if (fragmentStack.size() <= popCount + 1) {
            return false;
        }

        removeFragmentInternal(getTopFragment(), false);

        for (int a = 0; a < popCount; a++) {
            BaseFragment fragment = getTopFragment();
            if (fragment != null) {
                removeFragmentInternal(fragment, false);
            }
        }

        return true;
    }

    public BaseFragment getTopFragment() {
        if (fragmentStack.size() > 0) {
            return fragmentStack.get(fragmentStack.size() - 1);
        }

        return null;
    }

    public BaseFragment getFragmentAt(int posFromTop) {
        // posFromTop 0 is the top. Positions at or past the bottom give null.
        if (posFromTop > fragmentStack.size() - 1) {
            return null;
        }

        return fragmentStack.get(fragmentStack.size() - 1 - posFromTop);
    }

    public BaseFragment getPreviousFragment() {
        // Needs at least two entries; otherwise null.
        if (fragmentStack.size() > 1) {
            return fragmentStack.get(fragmentStack.size() - 2);
        }

        return null;
    }

    public View getTopFragmentView() {
        // Returns a view only when two or more fragments are stacked.
        if (fragmentStack.size() > 1) {
            return fragmentStack.get(fragmentStack.size() - 1).getView();
        }

        return null;
    }

    public View getPreviousFragmentView() {
        if (fragmentStack.size() > 1) {
            return fragmentStack.get(fragmentStack.size() - 2).getView();
        }

        return null;
    }

    protected void setDrawerEnabled(boolean enabled) {
        this.drawerEnabled = enabled;

        // An open menu is closed before the lock mode changes. Disabling locks the drawer closed;
        // enabling unlocks it.
        if (isSideMenuOpen()) {
            closeSideMenu();
        }
        if (!enabled) {
            sideMenuDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            sideMenuDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    private void showSystemUi() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clears the fullscreen window flag and all system UI visibility flags on the content
        // view.
        getContentView().setSystemUiVisibility(0);
    }

    public boolean isFullscreen() {
        // Reports fullscreen only from the window's FLAG_FULLSCREEN bit.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private void hideSystemUi() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Level 16 adds the view-level fullscreen flag on top of the window flag.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Adds a fixed key and value to the saved state before the superclass writes its own.
        out.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(out);
    }

    public int dpToPx(final float dp) {
        // Converts with the current display density and truncates. For example, 50 dp at density
        // 2.625 gives 131.25, stored as 131.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void pauseTopFragment() {
        // Calls the fragment's onPause directly, outside the FragmentManager lifecycle.
        fragmentStack.get(fragmentStack.size() - 1).onPause();
    }

    private FrameLayout containerView;
    private SideMenuDrawer sideMenuDrawer;
    private ArrayList<BaseFragment> fragmentStack;
    private FrameLayout rootView;

    // Shows the call-taxi screen when the fragment stack is empty.
    private void restoreRootFragment() {
        // Guard for a call made before onCreate has built the list.
        if (fragmentStack == null) {
            fragmentStack = new ArrayList<>();
        }
        if (fragmentStack.size() == 0) {
            // Goes through App's current activity, not through this instance.
            App.instance.getCurrentActivity().showCallTaxi();
        }
    }

    /**
     * One queued stack call. fragment is null for doBackStack.
     */
    private class PendingFragmentOp {
        public OpType type;
        public BaseFragment fragment;

        public PendingFragmentOp(BaseFragment fragment, OpType type) {
            this.type = type;
            this.fragment = fragment;
        }
    }

    /**
     * Each constant maps to the public method that dispatchPendingOps calls to replay it.
     */
    private enum OpType {
        killFragment,
        doBackStack,
        clearAndAdd,
        Add
    }
}
