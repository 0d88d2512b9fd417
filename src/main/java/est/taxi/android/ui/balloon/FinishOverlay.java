package est.taxi.android.ui.balloon;

import android.content.Context;
import android.location.Location;

import est.taxi.android.R;

/**
 * Balloon marking the finish location with a text on the map.
 */
public class FinishOverlay extends TextBalloonOverlay {

    public FinishOverlay(Context context, Location location, String text) {
        super(context, location, text);
    }

    /**
     * Pin drawable used as the body variant of the finish balloon.
     */
    @Override
    protected int getBodyVariant() {
        return R.drawable.ic_map_pin_finish;
    }
}
