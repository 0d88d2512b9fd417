package est.gui.focus;

/**
 * A screen that can drop the input focus and hide the soft keyboard.
 */
public interface FocusHost {

    void clearFocus();

    void hideKeyboard();
}
