/*
 * Works out whether the soft keyboard is open over an activity, and how tall it is, from the root
 * view's layout. Every global layout pass calls refresh, which measures how much of the root the
 * visible window frame leaves uncovered. update then compares that with the stored shown and
 * height values and notifies only on a change. Events go to the added listeners first and then to
 * the one bound form. showKeyboard and hideKeyboard drive the input method directly.
 */
package est.gui.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import est.gui.screen.ScreenMetricsSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The soft keyboard over an activity's root view: shows and hides it, watches the root's layout to tell
 * when it opens, changes height or closes, and passes that to its listeners and to the bound screen form.
 */
public class SoftKeyboard {

    /**
     * Passed to onStatusChanged; KEYBOARD_SHOWN is sent when the measured height becomes positive,
     * KEYBOARD_HIDDEN when it falls to 0.
     */
    public static final int KEYBOARD_HIDDEN = 0;
    public static final int KEYBOARD_SHOWN = 1;

    /**
     * A covered strip no taller than this is read as no keyboard, so system bars alone never count
     * as an open keyboard.
     */
    private static final int MIN_KEYBOARD_DP = 100;

    private final Activity activity;
    private final View root;
    private final ScreenMetricsSource metrics;
    private final List<KeyboardListener> listeners = new ArrayList<>();
    /**
     * Only one form at a time; it is notified after every added listener.
     */
    private KeyboardListener form;
    /**
     * Last reported state; update compares against shown and height so that each event fires only
     * on a real change.
     */
    private boolean shown;
    private int height;

    public SoftKeyboard(Activity activity, View root, ScreenMetricsSource metrics) {
        this.activity = activity;
        this.root = root;
        this.metrics = metrics;
        // Registered once and never removed, so measuring keeps running for as long as the root
        // view lives.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refresh();
            }
        });
    }

    public void addListener(KeyboardListener listener) {
        listeners.add(listener);
    }

    /** The current screen's form; replaces the one bound before. */
    public void bind(KeyboardListener form) {
        this.form = form;
    }

    public boolean isKeyboardShown() {
        return shown;
    }

    public void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideKeyboard() {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Falls back to the root's window token when nothing has focus, so the keyboard can
            // still be closed.
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : root.getWindowToken(), 0);
        }
        // onClosed is sent at once, whether or not the keyboard was open; onHidden comes later,
        // from the layout pass that sees it gone.
        for (KeyboardListener l : targets()) l.onClosed();
    }

    /** Measures the keyboard again from the root's visible frame. */
    public void refresh() {
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // For example, a root height of 1920 and a visible bottom of 1100 give 820 px covered.
        int covered = root.getRootView().getHeight() - visible.bottom;
        // In portrait the navigation bar also lies below the visible frame, so it is subtracted:
        // 820 minus a 126 px bar leaves 694.
        if (metrics != null && metrics.hasNavigationBar() && metrics.isPortrait()) {
            covered -= metrics.getNavigationBarHeight();
        }
        // At density 3 the minimum is 300 px, so 694 is reported as the height, while a leftover
        // of 126 becomes 0.
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_KEYBOARD_DP, root.getResources().getDisplayMetrics());
        update(covered > min ? covered : 0);
    }

    private void update(int keyboardHeight) {
        boolean nowShown = keyboardHeight > 0;
        List<KeyboardListener> targets = targets();
        // All onStatusChanged calls go out before any onShown or onHidden.
        if (nowShown != shown) {
            shown = nowShown;
            for (KeyboardListener l : targets) l.onStatusChanged(shown ? KEYBOARD_SHOWN : KEYBOARD_HIDDEN);
            for (KeyboardListener l : targets) {
                if (shown) l.onShown(); else l.onHidden();
            }
        }
        // Runs after the status events, so an opening keyboard gives onShown first and then
        // onHeightChanged with its height.
        if (keyboardHeight != height) {
            height = keyboardHeight;
            for (KeyboardListener l : targets) l.onHeightChanged(keyboardHeight);
        }
    }

    private List<KeyboardListener> targets() {
        // Dispatch runs over a copy, so listeners added while events are being delivered do not
        // disturb the loop.
        List<KeyboardListener> targets = new ArrayList<>(listeners);
        if (form != null) targets.add(form);
        return targets;
    }
}
