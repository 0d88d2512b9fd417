package est.taxi.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.StandInServers;

/**
 * The start (README): what Android does to open the app, with the stand-in servers from stubs/ in place of the
 * taxi service's. It starts them and points the server setting at them, lets Robolectric create App and launch
 * Act from the manifest, grants the permissions the user would, runs the main looper until the first screen
 * shows, then prints that screen's visible texts and saves it as target/screen.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static StandInServers servers;
    private static ExecutorService tasks;
    /** The launched Act's controller: a test turns the phone with it (recreate) as Android does on a configuration change. */
    static ActivityController<Act> controller;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = StandInServers.start(); // before Robolectric creates App, which reads the setting
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    /** Launches Act as Android would and waits until a screen other than the splash is on top. */
    static Act launch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
        // a new process: AsyncTask's serial executor holds no task an earlier test left (a location lookup waits 15 s)
        ShadowPausedAsyncTask.overrideExecutor(tasks = Executors.newSingleThreadExecutor());
        controller = Robolectric.buildActivity(Act.class).setup();
        Act act = controller.get();
        waitFor(() -> !(top(act) instanceof est.taxi.android.ui.fragments.SplashFragment) && top(act) != null);
        return act;
    }

    /**
     * The test's app ends as its process would (each job test's @After): its socket, profile polling and background
     * tasks stop, and the answers it still awaits come back to it, not to the next test's app.
     */
    static void end() throws InterruptedException {
        if (App.instance == null) return;
        if (App.instance.networkManager != null) App.instance.networkManager.disconnect();
        App.instance.getAuthClient().stopProfilePolling();
        if (tasks != null) tasks.shutdownNow(); // a location lookup ends at once
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // and the ending app starts none
        long[] quietSince = {System.currentTimeMillis()};
        waitFor(() -> {
            if (servers.inFlight() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) quietSince[0] = System.currentTimeMillis();
            return System.currentTimeMillis() - quietSince[0] > 500;
        });
    }

    /** Runs the main looper (and so the answers the stand-ins send) until the condition holds, at most 30 s. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment top(Act act) {
        List<Fragment> fragments = act.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).isVisible()) return fragments.get(i);
        }
        return null;
    }

    /** The visible texts of the screen on top. */
    static List<String> texts(Act act) {
        return texts(top(act).getView(), new ArrayList<>());
    }

    static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void start() throws Exception {
        Act act = launch();
        View root = act.getWindow().getDecorView();
        System.out.println("First screen: " + top(act).getClass().getSimpleName());
        for (String text : texts(top(act).getView(), new ArrayList<>())) System.out.println("  " + text);

        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
