package est.gui.overlay;

import android.view.MotionEvent;
import android.view.View;

import est.gui.focus.FocusHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what a screen shows over the soft keyboard: views that are lifted above it while it is open,
 * listeners of its events, and the screen's root, a tap on which closes it.
 */
public class FormBuilder {

    /**
     * Only asked whether the keyboard is shown, and may be null, in which case taps on the root
     * never hide it.
     */
    private final SoftKeyboard navigator;
    private final List<View> views = new ArrayList<>();
    private final List<KeyboardListener> listeners = new ArrayList<>();
    private FocusHost host;

    public FormBuilder(SoftKeyboard navigator) {
        this.navigator = navigator;
    }

    /** A view kept just above the keyboard while it is open. */
    public void add(View view) {
        if (view != null) {
            views.add(view);
        }
    }

    public void add(KeyboardListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** A tap on the root outside the input fields hides the keyboard; the host loses focus when it is gone. */
    public void attach(View root, final FocusHost host) {
        this.host = host;
        if (root != null) {
            // Only ACTION_DOWN is checked, and only while the keyboard is up. The listener always
            // returns false so the touch still reaches the root's own handling.
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN && navigator != null && navigator.isKeyboardShown()) {
                        host.hideKeyboard();
                    }
                    return false;
                }
            });
        }
    }

    public KeyboardListener build() {
        // The lists and the host are copied here, so add() or attach() calls made after build() do
        // not reach the returned listener.
        final List<View> lifted = new ArrayList<>(views);
        final List<KeyboardListener> targets = new ArrayList<>(listeners);
        final FocusHost focusHost = host;
        return new KeyboardListener() {
            @Override
            public void onShown() {
                for (KeyboardListener l : targets) l.onShown();
            }

            @Override
            public void onHeightChanged(int keyboardHeight) {
                // A keyboard 300 px high moves each view up by 300 px.
                for (View v : lifted) v.setTranslationY(-keyboardHeight);
                for (KeyboardListener l : targets) l.onHeightChanged(keyboardHeight);
            }

            @Override
            public void onStatusChanged(int keyboardStatus) {
                for (KeyboardListener l : targets) l.onStatusChanged(keyboardStatus);
            }

            @Override
            public void onHidden() {
                // Views drop back first, then focus is cleared, then the added listeners hear
                // onHidden.
                for (View v : lifted) v.setTranslationY(0);
                if (focusHost != null) focusHost.clearFocus();
                for (KeyboardListener l : targets) l.onHidden();
            }

            @Override
            public void onClosed() {
                for (KeyboardListener l : targets) l.onClosed();
            }
        };
    }
}
