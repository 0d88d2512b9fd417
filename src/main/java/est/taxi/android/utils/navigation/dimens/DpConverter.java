/*
 * Converts density-independent pixels to pixels using the display's density. For example, 10 dp at
 * density 2.0 gives 20 px.
 */
package est.taxi.android.utils.navigation.dimens;

import android.content.Context;
import android.util.TypedValue;

public final class DpConverter {

    private DpConverter() {
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
