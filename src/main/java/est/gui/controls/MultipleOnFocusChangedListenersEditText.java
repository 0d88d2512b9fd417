/*
 * Lets any number of focus listeners observe one EditText. The constructor installs a single
 * framework listener that fans each focus change out first to the listener set through
 * setOnFocusChangeListener, then to the registered list in insertion order. The registration
 * methods implement AnimatedHintLayout.OnFocusChangeListenerRegistry.
 */
package est.gui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/*
 * This EditText allows you to register multiple OnFocusChangedListener's. If
 * you just use setOnFocusChangedListener(), then that listener will be overwritten
 * any time another listener registers for a focus change event.
 */

public class MultipleOnFocusChangedListenersEditText extends EditText implements AnimatedHintLayout.OnFocusChangeListenerRegistry {

    private OnFocusChangeListener focusListener;
    private List<OnFocusChangeListener> focusListeners;

    public MultipleOnFocusChangedListenersEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Calls super directly, because the override below only stores the listener and would
        // never reach the framework.
        super.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                notifyFocusChanged(v, hasFocus);
            }
        });
    }

    /**
     * The single listener runs first, then the list entries in order. Null entries are skipped.
     */
    private void notifyFocusChanged(View v, boolean hasFocus) {
        if(focusListener != null) {
            focusListener.onFocusChange(v, hasFocus);
        }

        if(focusListeners != null) {
            int length = focusListeners.size();
            for(int index = 0;index < length; index++) {
                OnFocusChangeListener listener = focusListeners.get(index);
                if(listener != null)
                    listener.onFocusChange(v, hasFocus);
            }
        }
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // Replaces only the single slot and leaves the list untouched; null clears the slot.
        this.focusListener = listener;
    }

    @Override
    public void addOnFocusChangeListener(OnFocusChangeListener listener) {
        // The list is created on first add. Duplicates are allowed, and each registration is
        // called once per change.
        if(focusListeners == null)
            focusListeners = new ArrayList<OnFocusChangeListener>();
        focusListeners.add(listener);
    }

    @Override
    public void removeOnFocusChangeListener(OnFocusChangeListener listener) {
        if(focusListeners == null) return;
        // Removes only the first registration equal to the argument.
        int index = focusListeners.indexOf(listener);
        if(index >= 0)
            focusListeners.remove(index);
    }
}
