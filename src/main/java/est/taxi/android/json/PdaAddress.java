/*
 * Wraps a short address record from the keys "t" (title), "la" and "lo" (latitude and longitude),
 * and reads each value from the JSON on every call instead of caching it.
 */
package est.taxi.android.json;

import android.location.Location;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

public class PdaAddress extends SMapJSON {

    @Override
    public JsonModel createEmpty() {
		return new PdaAddress();
	}

    public String getTitle() {
        return optStringOr("t", null);
	}


    public double getLongitude() {
		return getDouble("lo", 0);
	}

    public double getLatitude() {
		return getDouble("la", 0);
	}

	public Location toLocation() {
		Location out = new Location("EST_RECONSTRUCTED_LOCATION_PROVIDER");
		out.setLatitude(getLatitude());
		out.setLongitude(getLongitude());
		return out;
	}

	public boolean hasCoordinates() {
		// A coordinate of exactly 0 counts as missing, so a point with either value equal to 0
		// reports false.
		return getLatitude() != 0 && getLongitude() != 0;
	}

    @Override
    public String getName() {
        return "pda-address";
    }
}
