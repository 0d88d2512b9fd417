/*
 * Answers ScreenMetricsSource queries from Android resources and the default display: orientation,
 * navigation bar height and whether a bar is present. Presence is judged by comparing the
 * app-usable display size with the real panel size, which older platforms only estimate.
 */
package est.taxi.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;

import est.gui.screen.ScreenMetricsSource;

public class ScreenMetrics implements ScreenMetricsSource
{
    private final Context context;

    public ScreenMetrics(Context context)
    {
        super();

        this.context = context;
    }

    @Override
    public int getNavigationBarHeight()
    {
        final Resources resources = context.getResources();
        // getIdentifier returns 0 when the system defines no such dimension, and 0 px is returned
        // then.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0)
            return resources.getDimensionPixelSize(resourceId);

        return 0;
    }

    @Override
    public boolean hasNavigationBar()
    {
        Point size = getDisplaySize();
        Point realSize = getRealDisplaySize();

        // Any shortfall in width or height counts as a bar: 1080x1920 usable on a 1080x2040 panel
        // gives true.
        if (size.x < realSize.x || size.y < realSize.y)
            return true;

        return false;
    }

    @Override
    public boolean isPortrait()
    {
        Configuration config = context.getResources().getConfiguration();

        // Landscape and undefined orientations both give false.
        return (config.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    private Point getDisplaySize()
    {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        // getMetrics reports the area left for the app, without system decorations such as the
        // navigation bar.
        display.getMetrics(metrics);

        Point size = new Point();
        size.x = metrics.widthPixels;
        size.y = metrics.heightPixels;

        return size;
    }

    private Point getRealDisplaySize() {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point realSize = new Point();
        final boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        // From API 17 getRealSize gives the full panel size. Older versions add the bar height to
        // the usable height only when the device has no hardware Home key; with one, real equals
        // usable and hasNavigationBar gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(realSize);
            return realSize;
        } else {
            final DisplayMetrics metrics = new DisplayMetrics();

            windowManager.getDefaultDisplay().getMetrics(metrics);

            realSize.x = metrics.widthPixels;
            realSize.y = metrics.heightPixels;

            if (!hasHomeKey)
                realSize.y += getNavigationBarHeight();
        }

        return realSize;
    }
}
