package est.gui.overlay;

/**
 * Receives the soft keyboard's events from FragmentNavigator; FormBuilder.build() makes one for a screen.
 */
public interface BindResult {

    /** The keyboard appeared. */
    void onShown();

    /** The keyboard's visible height changed (0 when it is gone). */
    void onHeightChanged(int keyboardHeight);

    /** FragmentNavigator.KEYBOARD_SHOWN or FragmentNavigator.KEYBOARD_HIDDEN. */
    void onStatusChanged(int keyboardStatus);

    /** The keyboard went away. */
    void onHidden();

    /** The app asked to close the keyboard. */
    void onClosed();
}
