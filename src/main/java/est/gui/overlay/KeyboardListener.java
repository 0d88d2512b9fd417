package est.gui.overlay;

/**
 * Receives the soft keyboard's events from SoftKeyboard; FormBuilder.build() makes one for a screen.
 */
public interface KeyboardListener {

    /** The keyboard appeared. */
    void onShown();

    /** The keyboard's visible height changed (0 when it is gone). */
    void onHeightChanged(int keyboardHeight);

    /** SoftKeyboard.KEYBOARD_SHOWN or SoftKeyboard.KEYBOARD_HIDDEN. */
    void onStatusChanged(int keyboardStatus);

    /** The keyboard went away. */
    void onHidden();

    /** The app asked to close the keyboard. */
    void onClosed();
}
