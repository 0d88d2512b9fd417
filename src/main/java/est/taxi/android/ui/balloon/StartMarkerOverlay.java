/*
 * Start-point balloon marker that keeps TextBalloonOverlay's behaviour and supplies only the start
 * pin drawable as its body image.
 */
package est.taxi.android.ui.balloon;

import android.content.Context;
import android.location.Location;

import est.taxi.android.R;

/**
 * Start marker overlay mechanism
 */
public class StartMarkerOverlay extends TextBalloonOverlay {

	public StartMarkerOverlay(Context context, Location location, String htmlText) {
		super(context, location, htmlText);
	}
	
	@Override
	protected int getBodyVariant(){
		return R.drawable.ic_map_pin_start;
	}
}
