/*
 * Static logging facade over android.util.Log with one global switch. Each level method writes
 * only when enabled is true, which App turns off at startup, and always returns a LogMessage
 * wrapping the text. The exception and diagnostic helpers build a message and delegate to error,
 * debug or verbose. logWithCaller adds the caller's class and stack frame, and getLogFile names
 * files in the app cache directory.
 */
package est.taxi.android.log;

import android.text.TextUtils;
import android.util.Log;

import est.taxi.android.App;

import java.io.File;
import java.text.SimpleDateFormat;

public class Logger {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");
    private static boolean enabled = false;

    public static LogMessage info(String tag, String msg) {
        if (enabled) {
            // Null or empty text becomes "" only on the enabled path; when disabled, the returned
            // LogMessage keeps the original, possibly null, msg.
            if (TextUtils.isEmpty(msg)) msg = "";
            Log.i(tag, msg);
        }
        return new LogMessage(msg);
    }

    public static LogMessage error(String tag, String msg) {
        if (enabled) {
            if (TextUtils.isEmpty(msg)) msg = "";
            Log.e(tag, msg);
        }
        return new LogMessage(msg);
    }

    public static LogMessage warn(String tag, String msg) {
        if (enabled) {
            if (TextUtils.isEmpty(msg)) msg = "";
            Log.w(tag, msg);
        }
        return new LogMessage(msg);
    }

    public static LogMessage debug(String tag, String msg) {
        if (enabled) {
            if (TextUtils.isEmpty(msg)) msg = "";
            Log.d(tag, msg);
        }
        return new LogMessage(msg);
    }

    public static LogMessage verbose(String tag, String msg) {
        if (enabled) {
            if (TextUtils.isEmpty(msg)) msg = "";
            Log.v(tag, msg);
        }
        return new LogMessage(msg);
    }

    public static LogMessage logException(String tag, String msg, Exception ex) {
        // For example, msg "load" with new IOException("timeout") and no cause gives "load
        // exception: timeout where: null".
        msg += " exception: " + ex.getMessage() + " where: " + ex.getCause();
        return error(tag, msg);
    }

    public static LogMessage logExceptionDetails(String tag, String msg, Exception ex) {
        msg += " exception: " + ex.getMessage() + " where: " + ex.getCause();
        return error(tag, msg);
    }

    public static LogMessage logDiagnosticInfo(String msg) {
        return error("Diagnostics", msg);
    }

    public static LogMessage logDiagnosticDebug(String msg) {
        return debug("Diagnostics", msg);
    }

    public static LogMessage logDiagnosticVerbose(String msg) {
        return verbose("Diagnostics", msg);
    }

    public static LogMessage logWithCaller(Object caller, String tag, String msg) {
        // Frame 0 is this method itself, so index 1 is the method that called logWithCaller.
        String ste = new Throwable().getStackTrace()[1].toString();
        return warn(tag, caller.getClass().getSimpleName() + " " + ste + " " + msg);
    }

    public static File getLogFile(String localDateTime) {
        // Needs App.instance to be set; getDefaultLogFile resolves to logs.log in the cache
        // directory.
        return new File(App.instance.getCacheDir(), localDateTime + ".log");
    }

    public static File getDefaultLogFile() {
        return getLogFile("logs");
    }

    public static void setEnabled(boolean enableLogs) {
        Logger.enabled = enableLogs;
    }

    public static class LogMessage {
        private String message;

        public LogMessage(String msg) {
            this.message = msg;
        }


    }

}
