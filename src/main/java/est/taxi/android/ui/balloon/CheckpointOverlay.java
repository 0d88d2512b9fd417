package est.taxi.android.ui.balloon;

import android.content.Context;
import android.location.Location;

import est.taxi.android.R;

/**
 * Balloon marking a checkpoint location with a text on the map.
 */
public class CheckpointOverlay extends TextBalloonOverlay {

    public CheckpointOverlay(Context context, Location location, String text) {
        super(context, location, text);
    }

    /**
     * Pin drawable used as the body variant of this checkpoint balloon.
     */
    @Override
    protected int getBodyVariant() {
        return R.drawable.ic_map_pin_checkpoint;
    }
}
