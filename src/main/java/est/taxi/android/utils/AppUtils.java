/*
 * Static helpers shared across the app. They restart or relaunch the main activity, open another
 * app or its store page, dial, convert units and format distances, and build Location objects from
 * map points. They also schedule and cancel a broadcast alarm that starts the network service,
 * play the notification sound with vibration, and look up fields by reflection. None of them keeps
 * state; several go through the shared App instance for strings and the vibrator.
 */
package est.taxi.android.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;

import est.map.data.GeoPoint;
import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.log.Logger;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

public class AppUtils {

    public static void	restartApp(Context context) {
        Logger.warn("test", "restartApplication");
        // An Activity restarts itself with its own launch intent. Any other context starts Act as
        // a new task, which Android requires when starting an activity from outside an Activity,
        // and flags the launch as a restart.
        if (context instanceof Activity) {
            Intent itn = ((Activity)context).getIntent();
            ((Activity)context).finish();
            ((Activity) context).startActivity(itn);
        } else {
            Intent i = new Intent(context, Act.class);
            i.putExtra("est.APP_RESTART", true);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    public static void restartToMainScreen(Context context){
        Intent intent = new Intent(context, Act.class);
        // CLEAR_TOP finishes any activities stacked above an existing Act, so the user lands on it
        // with the main-screen extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("est.APP_RESTART_TO_MAIN_SCREEN", true);
        context.startActivity(intent);
    }

    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        // A null launch intent means the package is missing or has no launcher entry. The store
        // page opens instead, first through the market scheme, then through the web address if
        // nothing handles that scheme, and the method returns false.
        if (i == null) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }

            return false;
        }
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        context.startActivity(i);
        return true;
    }

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"+ "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{1,25})+" );



    public static void dial(Context context, String phone) {
        String uri = "tel:" + phone;
        // ACTION_VIEW with a tel URI opens the dialer with the number filled in rather than
        // placing the call; a null context does nothing.
        Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (context != null) {
            context.startActivity(callIntent);
        }
    }

    public static int dpToPx(Context context, int dp) {
        if (context == null) {
            // -1 stands for a missing context. Otherwise the result is truncated, e.g. 16 dp at
            // density 1.5 gives 24 px.
            return -1;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static String formatDistance(long distance_m) {
        // Kilometres with one truncated decimal that is dropped when zero: 12345 m gives 12.3,
        // 12045 m gives 12 and 999 m gives 0.9. The result is then put into the distance string
        // pattern.
        long part1 = distance_m / 1000;
        long part2 = (distance_m / 100) % 10;
        String res = part1 + "";
        if (part2 != 0) {
            res += ("." + part2);
        }
        return String.format(App.instance.getString(R.string.main_distance_pattern), res);
    }


    public static Location toLocation(GeoPoint location) {
        Location loc = new Location("EST_RECONSTRUCTED_LOCATION_PROVIDER");
        loc.setLatitude(location.getLatitude());
        loc.setLongitude(location.getLongitude());
        return loc;
    }

    public static Location emptyLocation() {
        Location loc = new Location("EST_RECONSTRUCTED_LOCATION_PROVIDER");
        loc.setLatitude(0);
        loc.setLongitude(0);
        return loc;
    }

    public static void scheduleNetworkService(Context context, long delay_millis) {
        Intent pushIntent = new Intent();
        pushIntent.setAction("est.taxi.android.START_NETWORK_SERVICE");
        PendingIntent pending = PendingIntent.getBroadcast(context, 1, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads the second argument as wall-clock milliseconds since the epoch, so
        // delay_millis is used as the trigger time itself. Setting it again with a matching
        // PendingIntent replaces the pending alarm.
        am.set(AlarmManager.RTC_WAKEUP, delay_millis, pending);
    }

    public static void cancelNetworkService(Context context) {
        Intent intent = new Intent();
        intent.setAction("est.taxi.android.START_NETWORK_SERVICE");
        // must match the broadcast PendingIntent set in scheduleNetworkService
        PendingIntent pending = PendingIntent.getBroadcast(context, 1,
                intent, 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching compares action and request code, not flags, so passing 0 above
        // still finds the alarm.
        alarmMgr.cancel(pending);
    }

    public static void playNotificationSound(Context context) {
        // A failure to get or play the ringtone, including a null ringtone, is reported, and the
        // vibration still runs afterwards.
        try {
            Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            Ringtone r = RingtoneManager.getRingtone(context, soundUri);
            r.play();
        } catch (Exception e) {
            ErrorReporter.report(context, e);
        }
        vibrate();
    }

    public static void vibrate() {
        App.instance.getVibrator().vibrateDefault();
    }

    public static Field findField(Class<?> cl, String name) {
        Field result = null;
        // getDeclaredField only sees fields declared by that exact class, private ones included,
        // so the loop climbs superclasses until it finds a match or runs past Object. Null means
        // no class in the chain declares the name.
        while ((result == null) && (cl != null)) {
            try {
                result = cl.getDeclaredField(name);
            } catch (Exception e) { }
            cl = cl.getSuperclass();
        }
        return result;
    }

}
