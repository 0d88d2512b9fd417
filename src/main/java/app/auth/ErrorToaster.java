package app.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import app.auth.Inner.model.APIError;

// Shows the auth library's messages and API errors to the user as toasts (on the main thread)
public class ErrorToaster {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ErrorToaster(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void showMessage(String message) {
        showMessage(message, false);
    }

    public void showMessage(final String message, final boolean persistent) {
        if (TextUtils.isEmpty(message))
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, persistent ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showError(String message) {
        showMessage(message, true);
    }

    public void showError(APIError error) {
        showError(null, error);
    }

    // The error's own message, else the given default, with the error code when the server sent one
    public void showError(String defaultMessage, APIError error) {
        String message = error != null && !TextUtils.isEmpty(error.message()) ? error.message() : defaultMessage;
        if (TextUtils.isEmpty(message))
            message = "Ошибка соединения";
        showError(error != null ? message + error.getStatusString() : message);
    }
}
