/*
 * Routes errors and screen changes both to the app log and to analytics events. Each public method
 * writes one log line, then hands a single key and value to send, which builds a one-entry event
 * of the matching type.
 */
package est.taxi.android.utils;

import android.content.Context;

import est.taxi.android.App;
import est.taxi.android.log.Logger;

// Logs errors and screens, and sends them to the analytics
public final class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    private ErrorReporter() {
    }

    public static void report(Context context, Throwable e) {
        Logger.error(TAG, "exception: " + e + " where: " + e.getCause());
        send(FireBaseAnalyticsSender.EventType.EXCEPTION, "exception", String.valueOf(e));
    }

    public static void report(Context context, String message) {
        Logger.error(TAG, message);
        send(FireBaseAnalyticsSender.EventType.EXCEPTION, "exception", message);
    }

    public static void logScreen(Context context, String screenName) {
        Logger.debug(TAG, "screen: " + screenName);
        send(FireBaseAnalyticsSender.EventType.NEW_SCREEN, "screen", screenName);
    }

    private static void send(FireBaseAnalyticsSender.EventType type, String key, String value) {
        // While App.instance is null the analytics event is dropped, but the log line written by
        // the caller still stands.
        if (App.instance != null) {
            App.instance.getAnalytics().logEvent(type, new FireBaseAnalyticsSender.Builder().putString(key, value).build());
        }
    }
}
