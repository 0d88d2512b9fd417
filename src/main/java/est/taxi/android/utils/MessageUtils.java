/*
 * Shows simple alert dialogs: a plain message with an OK button, the closed-order notice built on
 * it from a string resource, and a yes/no confirmation.
 */
package est.taxi.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import est.taxi.android.R;

public final class MessageUtils {

    private MessageUtils() {
    }

    public static void showMessage(Context context, String message) {
        // A null context makes each method return with no dialog and no error.
        if (context == null) return;
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showOrderClosedMessage(Context context) {
        if (context == null) return;
        showMessage(context, context.getString(R.string.order_status_order_is_closed));
    }

    // Asks to confirm; the listener runs on "yes" only
    public static void showConfirmDialog(Context context, String message, boolean cancelable,
                                         DialogInterface.OnClickListener onConfirm) {
        if (context == null) return;
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.yes, onConfirm)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}
