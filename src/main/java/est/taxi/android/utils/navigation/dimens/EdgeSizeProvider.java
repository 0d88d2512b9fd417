package est.taxi.android.utils.navigation.dimens;

import android.content.Context;
import android.util.DisplayMetrics;

// The smaller side of the screen: a view that doesn't reach it doesn't cover the screen
public final class EdgeSizeProvider {

    private EdgeSizeProvider() {
    }

    public static int getSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
