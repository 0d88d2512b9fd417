/*
 * Package-private constants naming the two dialogs for skipping phone confirmation or phone
 * addition.
 */
package est.taxi.android.ui.fragments;

enum Dialogs {
    SKIP_PHONE_CONFIRMATION, SKIP_PHONE_ADDITION
}
