/*
 * Sends a form-encoded crash report and then passes the exception on to the handler that was the
 * default when this object was built. The report is built on the crashing thread, and a separate
 * thread posts it while the crashing thread waits a bounded time. Failures in sending are logged
 * and do not stop the hand-off.
 */
package est.taxi.android.utils;

import android.os.Build;

import est.connection.ServerSetting;
import est.taxi.android.App;
import est.taxi.android.log.Logger;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Installed by App as the default handler: posts an uncaught exception's stack trace to the crash URL
// (form fields as the stacktrace upload.php reads them), then hands the exception to the previous handler.
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private static final long SEND_TIMEOUT_MS = 10_000;

    private final App app;
    private final String url;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReportHandler(App app, String url) {
        this.app = app;
        this.url = url;
        // Captured at construction, so this object must be created before it is installed as the
        // default, or it would find itself here.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        final String report = buildReport(ex);
        // network is not allowed on the main thread: send from another one and wait for it
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                send(report);
            }
        }, "crash-report");
        sender.start();
        try {
            // The wait is capped at 10 s; if the post is still running, or the wait is
            // interrupted, the crash still goes on to the previous handler.
            sender.join(SEND_TIMEOUT_MS);
        } catch (InterruptedException ignored) {
        }
        // The check against this prevents an endless call back into the same handler.
        if (previousHandler != null && previousHandler != this) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    String buildReport(Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        // Each value is URL-encoded as UTF-8 and joined as key=value pairs with '&', the format
        // the Content-Type in send declares.
        return "package_name=" + encode(app.getPackageName())
                + "&package_version=" + encode(app.getVersionName())
                + "&phone_model=" + encode(Build.MODEL)
                + "&android_version=" + encode(Build.VERSION.RELEASE)
                + "&stacktrace=" + encode(trace.toString());
    }

    boolean send(String report) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ServerSetting.url(url)).openConnection();
            // Connect and read each have their own 10 s limit, so one send can outlast the join
            // timeout in uncaughtException.
            connection.setConnectTimeout((int) SEND_TIMEOUT_MS);
            connection.setReadTimeout((int) SEND_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(report.getBytes("UTF-8"));
            out.close();
            // getResponseCode completes the exchange; only a 2xx status counts as sent.
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            Logger.logException("CrashReportHandler", "crash report not sent", e);
            return false;
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (connection != null) connection.disconnect();
        }
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty field, and any encoding failure also yields an empty
            // string, so buildReport always gets a string.
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
