/*
 * Notifies listeners when Back is pressed while the IME gets the key first, and consumes that key
 * so default handling does not run.
 */
package est.gui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class PreImeEditText extends MultipleOnFocusChangedListenersEditText {

    public interface OnPreImeListener {
        void onPreIme(PreImeEditText editText);
    }

    private List<OnPreImeListener> listeners;

    public PreImeEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void addPreImeListener(OnPreImeListener listener) {
        // The list is created on first add. Duplicates are kept and each one is notified.
        if(listeners == null) {
            listeners = new ArrayList<OnPreImeListener>();
        }
        listeners.add(listener);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // With no listeners, returns false so the framework handles the key as usual, such as
        // hiding the keyboard.
        if(listeners == null || listeners.size() <= 0) return false;

        // Only ACTION_DOWN of Back dispatches and consumes. The matching up event falls through to
        // false.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            dispatchPreIme();
            return true;
        }
        return false;
    }

    private void dispatchPreIme() {
        if(listeners == null) return;
        int count = listeners.size();
        // Listeners are notified in the order they were added; null entries are skipped.
        for(int index = 0;index < count; index++) {
            OnPreImeListener listener = listeners.get(index);
            if(listener != null) listener.onPreIme(this);
        }
    }

}
