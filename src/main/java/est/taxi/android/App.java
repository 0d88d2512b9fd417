/*
 * Application singleton that builds and holds the passenger app's shared services and state. It
 * also drives device-wide behaviour: locale, location updates, alert vibration and sound, and
 * crash reporting. onCreate publishes the static instance and creates preferences, then calls
 * initServices, migrates a stored app id into the device id, records the version code and builds
 * the auth client. That order matters because updateLocale, reached from initServices, reads
 * App.instance.preferences. Location updates are started through a broadcast PendingIntent and
 * stopped on a background task, either at once or 5 seconds after scheduleLocationStop.
 */
package est.taxi.android;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.google.firebase.messaging.FirebaseMessaging;

import app.auth.AuthClient;
import app.auth.AuthClientFactory;
import app.auth.ErrorToaster;
import app.auth.Environment;
import est.auth.callback.EmptyCallback;
import est.gui.util.CodeAttemptTracker;
import est.taxi.android.log.Logger;
import est.taxi.android.network.PassengerSocketClient;
import est.taxi.android.network.http_requests.HTTP_requester;
import est.taxi.android.state.CostEstimate;
import est.taxi.android.state.PassengerState;
import est.taxi.android.ui.AvatarImageLoader;
import est.taxi.android.ui.VibrationHelper;
import est.taxi.android.utils.CrashReportHandler;
import est.taxi.android.utils.DeepLinkOrder;
import est.taxi.android.utils.FireBaseAnalyticsSender;
import est.taxi.android.utils.PreferencesUtils;
import est.taxi.android.utils.location.LocationChangedReceiver;
import est.taxi.android.utils.location.LocationRequesterFactory;
import est.taxi.android.utils.location.LocationUpdateRequester;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class App extends Application {

    /**
     * Broadcast PendingIntent aimed at LocationChangedReceiver, rebuilt on each real start in
     * startLocationUpdates and handed to the new location requester.
     */
    protected PendingIntent locationIntent;
    /**
     * Defaults to true and changes only through setInForeground; nothing in this class derives it
     * from lifecycle callbacks.
     */
    private boolean inForeground = true;
    protected LocationUpdateRequester locationManager;
    /**
     * Assigned first thing in onCreate, so code that runs earlier, including attachBaseContext,
     * still sees null here.
     */
    public static App instance;
    public PassengerState config = new PassengerState();
    public CostEstimate stateHolder = new CostEstimate();
    public PassengerSocketClient networkManager;
    private ErrorToaster accountManager;
    private VibrationHelper vibrator;
    private FireBaseAnalyticsSender analytics;
    private DeepLinkOrder deepLinkOrder;
    private CodeAttemptTracker codeAttemptTracker;
    /**
     * Created while the application object is constructed, so it posts to that thread's looper. It
     * runs both the delayed location stop and the repeating alert-sound loop.
     */
    private Handler handler = new Handler();
    public CrashReportHandler throwableHandler = null;
    /**
     * scheduleLocationStop posts this with a delay and startLocationUpdates cancels it, so a
     * restart within the delay keeps updates running.
     */
    private Runnable stopLocationRunnable = new Runnable() {
        @Override
        public void run() {
            stopLocationUpdates();
        }
    };

    /**
     * Weak, so holding the current activity does not keep a destroyed one alive; readers of
     * getCurrentActivity must handle null.
     */
    private WeakReference<Act> currentActivity;

    private AuthClient authClient;

    private AvatarImageLoader notifier;
    private HTTP_requester httpRequester;
    /**
     * Guards startLocationUpdates against building a second requester while one runs;
     * stopLocationUpdates clears it.
     */
    private boolean locationStarted = false;
    private Ringtone notifyAudio;
    String language;
    public PreferencesUtils preferences;

    public static final class ServerConfig {
        public static final Double fallbackLatitude = null;
        public static final Double fallbackLongitude = null;
        public static final String defaultHost = null;

        public static boolean isDebug() {
            return false;
        }
        public static String getApiHost() {
            return "localapi.cabservice.example";
        }
        public static String getApiPort() {
            return "8200";
        }
        public static String getHttpsApiHost() {
            return "localapi.cabservice.example";
        }
        public static String getHttpsApiPort() {
            return "8244";
        }
        public static int locationMinDistanceMeters = 40;
        public static long locationIntervalMs = 15_000;
        /**
         * Evaluated in int arithmetic: 7*24*60*60*1000 = 604,800,000 ms, one week, which fits in
         * an int before widening to long.
         */
        public static long cacheLifetimeMs = 7 * 24 * 60 * 60 * 1000;
    }

    /**
     * True only when the old-auth preference has been set and marks the old system disabled; an
     * unset preference yields false.
     */
    public boolean usesNewAuth() {
        return (!preferences.isOldAuthSystemPrefUnset()
                && preferences.isOldAuthSystemDisabled());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Logger.setEnabled(false);
        // Must exist before initServices, whose updateLocale call reads it through App.instance.
        preferences = new PreferencesUtils();
        initServices();

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // One-time migration. A non-blank legacy app id becomes the device id, the profile is
        // marked activated and the legacy value is cleared, so later starts find it empty and skip
        // this block.
        String oldAppId = preferences.getAppId().trim();
        if (oldAppId.length() > 0) {
            preferences.setDeviceId(oldAppId);
            preferences.setDeviceProfileActivated(true);
            preferences.clearAppId();
        }
        try {
            // Stores the current version code on first start, or whenever it differs from the
            // saved one (default 0); any exception is swallowed so startup continues.
            final boolean isFirstStart = preferences.isFirstStart();
            final int vc = getVersionCode();
            if (!isFirstStart) {
                if (vc != preferences.getLastVersion(0)) {
                    preferences.setLastVersion(vc);
                }
            } else {
                preferences.setLastVersion(vc);
            }
        } catch (Exception e) {

        }
        locationStarted = false;
        Logger.debug("EstApplication", "APPLICATION WAS STARTED");
        String deployment = "prod";
        final Environment environment;
        // Maps deployment names to auth environments, and unknown names fall back to PROD. With
        // the fixed value "prod" the result is always PROD.
        switch (deployment) {
            case "test":
                environment = Environment.TEST;
                break;
            case "dev":
                environment = Environment.DEV;
                break;
            case "prod":
                environment = Environment.PROD;
                break;
            default:
                environment = Environment.PROD;
        }
        // Created after initServices, so shutdownServices needs onCreate to have finished, or
        // authClient is still null.
        authClient = AuthClientFactory.create(this, environment, false, false);
        authClient.setPushTokenListener(new EmptyCallback() {
        });
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * Resets passenger state, installs the crash handler and applies the locale before
     * constructing the helpers. The socket client gets a null first argument and the shared
     * config.
     */
    private void initServices() {
        config.reset();
        initCrashReporter();
        updateLocale();
        accountManager = new ErrorToaster(this);
        vibrator = new VibrationHelper(this);
        deepLinkOrder = new DeepLinkOrder(getBaseContext());
        codeAttemptTracker = new CodeAttemptTracker();
        notifier = new AvatarImageLoader(this);
        networkManager = new PassengerSocketClient(null, config);
        analytics = new FireBaseAnalyticsSender(this);
    }

    /**
     * Disconnects the socket, stops profile polling and releases the vibrator, so it needs all
     * three to have been created.
     */
    private void shutdownServices() {
        networkManager.disconnect();
        authClient.stopProfilePolling();
        vibrator.release();
    }

    public VibrationHelper getVibrator() {
        // Lazily recreates the helper if missing, as getAnalytics and getHttpRequester do; the
        // other getters return only what onCreate stored.
        if (vibrator == null) vibrator = new VibrationHelper(this);
        return vibrator;
    }

    public FireBaseAnalyticsSender getAnalytics() {
        if (analytics == null) analytics = new FireBaseAnalyticsSender(this);
        return analytics;
    }

    public ErrorToaster getErrorToaster() {
        return accountManager;
    }

    public AuthClient getAuthClient() {
        return authClient;
    }

    public DeepLinkOrder getDeepLinkOrder() {
        return deepLinkOrder;
    }

    public AvatarImageLoader getImageLoader() {
        return notifier;
    }

    public CodeAttemptTracker getCodeAttemptTracker() {
        return codeAttemptTracker;
    }

    public HTTP_requester getHttpRequester() {
        if (httpRequester == null) httpRequester = new HTTP_requester();
        return httpRequester;
    }

    public void setCurrentActivity(Act val) {
        currentActivity = new WeakReference<Act>(val);
    }

    public Act getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Records the new system language before reapplying, so a "default" interface-language
        // setting follows the system.
        language = newConfig.locale.getLanguage();
        updateLocale();
    }

    /**
     * Uses the saved interface language, or the system language when the setting is "default". For
     * example, "default" with system "ru" yields Locale("ru"). Failures from updateConfiguration
     * are ignored.
     */
    public void updateLocale() {
        if (language == null)
            language = getResources().getConfiguration().locale.getLanguage();
        String appLanguage = App.instance.preferences.getInterfaceLanguage();

        if (appLanguage.equals("default")) {
            appLanguage = language;
        }
        Configuration conf = new Configuration();
        conf.locale = new Locale(appLanguage);
        try {
            getBaseContext().getResources().updateConfiguration(conf, null);
        } catch (Exception e) {

        }
    }

    public void setInForeground(boolean val) {
        inForeground = val;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public void startLocationUpdates() {

        // Cancels any pending delayed stop first, so a start within 5 seconds of
        // scheduleLocationStop is not undone.
        handler.removeCallbacks(stopLocationRunnable);
        Logger.error("EstApplication", "REMOVE CALLBACKS - INIT LOCATION UPDATES");

        if (locationStarted == false) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
            // updates its extras rather than creating another.
            locationIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, LocationChangedReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Stops the previous requester before replacing it, so the old one does not keep
            // running unreferenced.
            if (locationManager != null) {
                locationManager.stop();
            }

            locationManager = LocationRequesterFactory.create(this, locationIntent);
            locationManager.refresh();
            locationManager.start();
            locationStarted = true;

        }
    }

    private void initCrashReporter() {
        throwableHandler = new CrashReportHandler(this, "http://cabservice.example/dev/stacktrace/upload.php");
        // Routes uncaught exceptions from every thread to the crash reporter.
        Thread.setDefaultUncaughtExceptionHandler(throwableHandler);
    }

    @Override
    public ComponentName startService(Intent service) {
        // On API 26 and later, every startService call through the application goes to
        // startForegroundService, and the started service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return startForegroundService(service);
        } else {
            return super.startService(service);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    public void stopLocationUpdates() {
        try {
            // locationManager.stop runs off the calling thread. Any failure, including a null
            // requester, is logged and still leaves locationStarted false.
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... v) {
                    try {

                        locationManager.stop();
                        locationStarted = false;
                        Logger.error("EstApplication", "Stop Scoket Service");
                    } catch (Exception e) {
                        Logger.logExceptionDetails("EstApplication", "It seems application is already killed", e);
                        locationStarted = false;
                    }
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            Logger.logException("EstApplication", "", e);
            locationStarted = false;
        }
        // Cleared at once on the calling thread without waiting for the background stop, so a
        // following startLocationUpdates builds a new requester.
        locationStarted = false;
    }

    public void startAlert() {
        if (vibrator == null) vibrator = new VibrationHelper(this);
        try {
            // Passes timings of 400 ms each with intensities 100 and 255 and repeat index 0 to the
            // helper. Errors are ignored so the sound still starts.
            vibrator.vibratePattern(new long[]{400, 400}, new int[]{100, 255}, 0);
        } catch (Exception e) {

        }
        // Loads the system default notification sound once and reuses it on later alerts.
        if (notifyAudio == null)
            notifyAudio = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_NOTIFICATION_URI);

        handler.post(alertRunnable);
    }

    public void stopAlert() {
        if (vibrator == null) vibrator = new VibrationHelper(this);
        vibrator.cancelVibration();
        // Removing the callback ends the 50 ms replay loop started by startAlert.
        handler.removeCallbacks(alertRunnable);
    }

    // Keeps the notification sound playing until the alert is stopped
    private final Runnable alertRunnable = new Runnable() {
        @Override
        public void run() {
            // Every 50 ms it restarts the sound once it has finished, so the sound repeats until
            // stopAlert removes this callback.
            if (notifyAudio != null && !notifyAudio.isPlaying())
                notifyAudio.play();
            handler.postDelayed(this, 50);
        }
    };

    public  void scheduleLocationStop() {
        Logger.error("EstApplication", "POST DELAYED");
        // Posts stopLocationRunnable 5000 ms later; a startLocationUpdates call in between cancels
        // it.
        handler.postDelayed(stopLocationRunnable, 5000);
    }


    /**
     * Synchronized on the App instance, so concurrent callers run shutdownServices one at a time.
     */
    public synchronized  void stopServices() {
        shutdownServices();
    }

    public String getVersionName() {
        return "3.3.0.18";
    }

    public int getVersionCode() {
        return 181;
    }
}
