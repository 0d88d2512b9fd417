/*
 * Walks a guest's screens on a small phone under Robolectric's native graphics, moving between
 * them only by simulated touches, swipes and back presses, and asserts at the end that no layout
 * fault was noted. Each move (tap, menu, backTo) ends with reach or check, which draws frames
 * until the screen settles and then walks the shown view tree with faults. The method touched
 * mirrors how a window routes a touch, and both faults and tap use it to decide which view a point
 * reaches. The list found collects faults across the whole test, and the servers live for the
 * whole class while Start.end runs after each test.
 */
package est.taxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ScrollView;
import android.widget.TextView;

import est.taxi.android.ui.fragments.AboutFragment;
import est.taxi.android.ui.fragments.CurrentOrdersFragment;
import est.taxi.android.ui.fragments.CreateOrderCarsOnMapFragment;
import est.taxi.android.ui.fragments.CreateOrderFragment;
import est.taxi.android.ui.fragments.FMockContext;
import est.taxi.android.ui.fragments.LoginEmailFragment;
import est.taxi.android.ui.fragments.SystemSettingsFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens a guest reaches within three touches of the start, on a phone of 360 by 740 dp, drawn with native
 * graphics: every control and text shown has a size, lies on the screen (or in a list or scroller) and gets the
 * touch that lands on its middle; each step is taken by such a touch.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class SmallPhoneWalkTest {
    @BeforeClass
    public static void startServers() throws Exception {
        Start.startServers();
    }

    @After
    public void end() throws Exception {
        Start.end();
    }

    @AfterClass
    public static void stopServers() {
        Start.stopServers();
    }

    /**
     * Climbs through the ancestors and stops at the first parent that is not a View, so one
     * INVISIBLE or GONE ancestor hides the view.
     */
    private static boolean shown(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    /**
     * Starts at the parent, so a ScrollView is not exempt itself, but everything inside a
     * scroller, list or pager is skipped by faults because it may lie beyond the screen until
     * scrolled.
     */
    private static boolean scrolls(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof ScrollView || p instanceof AbsListView || p instanceof androidx.viewpager.widget.ViewPager) return true;
        }
        return false;
    }

    /** The view a finger at (x, y) on the screen reaches: the topmost clickable one there, as the window dispatches. */
    private static View touched(View v, int x, int y) {
        Rect r = new Rect();
        // getGlobalVisibleRect clips by every ancestor, so a point outside the part actually
        // visible on screen reaches nothing here.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(r) || !r.contains(x, y)) return null;
        if (v instanceof ViewGroup) {
            // Children are tried from last to first because later children draw on top and get the
            // touch first; a non-clickable branch returns null so lower siblings, then this view,
            // are tried.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View hit = touched(((ViewGroup) v).getChildAt(i), x, y);
                if (hit != null) return hit;
            }
        }
        return v.isClickable() ? v : null;
    }

    /**
     * True when group is v itself or one of its ancestors.
     */
    private static boolean within(View v, View group) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p == group) return true;
        }
        return false;
    }

    /** The faults of the controls and texts shown under the view: no size, off the screen, or another view gets the touch. */
    private static List<String> faults(View root, View v, List<String> out) {
        if (!shown(v)) return out;
        // An empty TextView is not treated as text, so it needs no size or place on screen.
        boolean text = v instanceof TextView && ((TextView) v).getText().length() > 0;
        if ((v.isClickable() || text) && !scrolls(v)) {
            String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.toString();
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            if (v.getWidth() == 0 || v.getHeight() == 0) out.add(name + " has no size");
            else if (at[0] < 0 || at[1] < 0 || at[0] + v.getWidth() > root.getWidth() || at[1] + v.getHeight() > root.getHeight()) {
                out.add(name + " is off the screen");
            } else if (v.isClickable()) {
                // Only clickable views are tested for cover, and a hit on a clickable child inside
                // the view still counts as reaching it.
                View hit = touched(root, at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
                if (hit == null || !within(hit, v)) out.add(name + " is covered by " + hit);
            }
        }
        if (v instanceof ViewGroup) {
            // Recursion goes on under a reported view; hidden subtrees stop at the shown check
            // above.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) faults(root, ((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Shared by every check in the test, one entry per fault prefixed with the screen's fragment
     * class.
     */
    private final List<String> found = new ArrayList<>();

    /** Runs the app, drawing its frames as the screen does (a sliding drawer moves on as they are drawn), until the condition holds. */
    private static void drawUntil(Act act, java.util.function.BooleanSupplier condition) throws InterruptedException {
        View root = act.getWindow().getDecorView();
        // The bitmap is sized once from the decor view; each poll draws the whole tree into it,
        // which runs draw-time work such as a drawer's slide.
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        Start.waitFor(() -> {
            // Drawing comes before the condition so the condition sees the state after a frame.
            root.draw(screen);
            return condition.getAsBoolean();
        });
    }

    /** As drawUntil, for at most the given time. */
    private static void drawFor(Act act, long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The deadline is ORed in, so with a condition that never holds this draws for the full
        // time.
        drawUntil(act, () -> condition.getAsBoolean() || System.currentTimeMillis() > end);
    }

    /** Notes the faults of what the screen shows, once the answers it awaits have come. */
    private void check(Act act, View screen) throws InterruptedException {
        // Always draws for the full 1.5 s before walking the tree.
        drawFor(act, 1500, () -> false);
        for (String fault : faults(act.getWindow().getDecorView(), screen, new ArrayList<>())) {
            found.add(Start.top(act).getClass().getSimpleName() + ": " + fault);
        }
    }

    /** A finger's touch on the middle of the view: it must reach the view. */
    private static void tap(Act act, View v) throws InterruptedException {
        View root = act.getWindow().getDecorView();
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // Integer halves: a view at x 10 and 25 wide is touched at x 22.
        int x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
        View hit = touched(root, x, y); // the view itself, or the list whose row it is
        // A list row is not clickable itself, so the list holding it may be what the touch
        // reaches; that is accepted.
        assertTrue(v + " is not reached by a touch, " + hit + " is", within(hit, v) || hit instanceof AbsListView && within(v, hit));
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart in event time, with no move between, form a
        // click.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The always-true condition ends the wait after one drawn frame.
        drawUntil(act, () -> true);
    }

    private static void tap(Act act, int id) throws InterruptedException {
        // Ids are looked up only in the top fragment's view, not in the side menu or the rest of
        // the window.
        tap(act, Start.top(act).getView().findViewById(id));
    }

    private void reach(Act act, Class<?> screen) throws InterruptedException {
        // Also waits for the drawer to be fully closed so check does not see the menu sliding over
        // the screen.
        drawUntil(act, () -> screen.isInstance(Start.top(act)) && !((androidx.drawerlayout.widget.DrawerLayout) act.findViewById(R.id.drawer_layout)).isDrawerVisible(android.view.Gravity.START));
        assertEquals(screen, Start.top(act).getClass());
        check(act, Start.top(act).getView());
    }

    /** The back key, pressed until the screen shows (the first press may only hide the keyboard). */
    private void backTo(Act act, Class<?> screen) throws InterruptedException {
        // At most three presses, stopping as soon as the screen is on top; reach then asserts it.
        for (int i = 0; i < 3 && !screen.isInstance(Start.top(act)); i++) {
            act.onBackPressed();
            drawFor(act, 1000, () -> screen.isInstance(Start.top(act)));
        }
        reach(act, screen);
    }

    /**
     * Opens the side menu as a user does: a finger's swipe from the left edge where the screen lets the menu slide
     * out, else the back key (which goes back a screen, or opens the menu when there is none to go back to).
     */
    private static void openMenu(Act act) throws InterruptedException {
        View root = act.getWindow().getDecorView();
        for (int i = 0; i < 3 && !act.isSideMenuOpen(); i++) {
            if (((est.taxi.android.ui.fragments.BaseFragment) Start.top(act)).isSideMenuEnabled()) {
                long start = SystemClock.uptimeMillis();
                // The swipe starts at x 2, on the left edge, at y 370 and moves right in 20-pixel
                // steps to 300.
                root.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 2, 370, 0));
                for (int x = 20; x <= 300; x += 20) {
                    // Idling the main looper 10 ms between moves gives each move a later event
                    // time.
                    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                    root.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 370, 0));
                }
                root.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 300, 370, 0));
            } else {
                act.onBackPressed();
            }
            drawFor(act, 2000, act::isSideMenuOpen);
        }
        assertTrue(act.isSideMenuOpen());
    }

    /** Opens the menu and taps its row with the text. */
    private void menu(Act act, String text) throws InterruptedException {
        openMenu(act);
        check(act, act.findViewById(R.id.sideMenu));
        android.widget.ListView rows = act.findViewById(R.id.left_drawer);
        // Only rows currently laid out as children are searched.
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Matches a row when any of its texts contains the given text, ignoring case.
            if (Start.texts(rows.getChildAt(i), new ArrayList<>()).toString().toLowerCase().contains(text.toLowerCase())) {
                tap(act, rows.getChildAt(i));
                return;
            }
        }
        throw new AssertionError(text + " not in " + Start.texts(rows, new ArrayList<>()));
    }

    @Test
    public void aGuestsScreensWithinThreeTouchesFitAPhone() throws Exception {
        Act act = Start.launch();
        // The first check waits on the menu being open, not on any fragment.
        drawUntil(act, act::isSideMenuOpen); // the app opens with its side menu shown
        check(act, act.findViewById(R.id.sideMenu));
        // For a guest, the menu's top area leads to the email sign-in screen.
        tap(act, act.findViewById(R.id.sideMenuTopArea));
        reach(act, LoginEmailFragment.class);
        tap(act, R.id.frameChangeMode);
        check(act, Start.top(act).getView());

        backTo(act, CreateOrderFragment.class);
        // Each visit returns to the order screen by back presses before the next area is tapped.
        tap(act, R.id.fr_create_order_from_address_area); // a guest is first asked to sign in
        reach(act, FMockContext.class);
        backTo(act, CreateOrderFragment.class);
        tap(act, R.id.fr_create_order_online_cars_area);
        reach(act, CreateOrderCarsOnMapFragment.class);
        backTo(act, CreateOrderFragment.class);

        // The row is picked by its literal visible text, then the about screen must follow.
        menu(act, "О программе");
        reach(act, AboutFragment.class);
        // A second tab of the about screen is opened and checked in place.
        tap(act, R.id.tabTitleFrameL2);
        check(act, Start.top(act).getView());
        menu(act, act.getString(R.string.menu_my_orders));
        reach(act, CurrentOrdersFragment.class);
        menu(act, act.getString(R.string.menu_settings_title)); // last: a guest's settings lock the menu, back stays there
        reach(act, SystemSettingsFragment.class);
        // All faults from every screen are reported together in one failure message.
        assertTrue(found.toString(), found.isEmpty());
    }
}
