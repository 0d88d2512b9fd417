/*
 * Route point kept as "la"/"lo" JSON plus cached doubles, which can be built from an Android
 * Location and converted back to one.
 */
package est.taxi.android.json;

import android.location.Location;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

import org.json.JSONObject;

public class RoutePoint extends SMapJSON {

    private double latitude;
    private double longitude;

    public RoutePoint(JSONObject jsonObject){
        setJson(jsonObject);
    }

    public RoutePoint(Location location){
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        putValue("lo", longitude);
        putValue("la", latitude);
    }

    @Override
    public JsonModel createEmpty() {
        return new RoutePoint((JSONObject) null);
    }

    @Override
    protected void onChanged() {
        // There is no empty check here, so missing keys fall back to 0.0.
        latitude = getDouble("la", 0.0);
        longitude = getDouble("lo", 0.0);
    }

    public Location toLocation(){

        // Returns a fresh Location with only latitude and longitude set. Time, accuracy and the
        // other values stay at their defaults, and the provider is a fixed label.
        Location location = new Location("EST_RECONSTRUCTED_LOCATION_PROVIDER");

        location.setLatitude(latitude);
        location.setLongitude(longitude);

        return location;
    }

    @Override
    public String getName() {
        return null;
    }
}
