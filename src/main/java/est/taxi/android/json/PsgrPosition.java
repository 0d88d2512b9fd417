/*
 * Passenger position stored under "lat" and "long". setLocation writes a Location into both the
 * cached doubles and the JSON, and onChanged copies the JSON back into the doubles.
 */
package est.taxi.android.json;

import android.location.Location;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

import org.json.JSONObject;

public class PsgrPosition extends SMapJSON {

    private double latitude;
    private double longitude;

    public PsgrPosition(JSONObject jsonObject){
        setJson(jsonObject);
    }

    public PsgrPosition(){
        loadFromString(null);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrPosition();
    }

    @Override
    protected void onChanged() {
        super.onChanged();

        if (!isEmpty()) {
            // An absent key reads as 0.0, which is the same value that equals treats as "no
            // position".
            latitude = getDouble("lat", 0.0);
            longitude = getDouble("long", 0.0);
        }
    }

    public void setLocation(Location location){
        latitude = location.getLatitude();
        putValue("lat", location.getLatitude());
        longitude = location.getLongitude();
        putValue("long", location.getLongitude());
    }

    public double getLatitude(){
        return latitude;
    }

    public double getLongitude(){
        return longitude;
    }

    @Override
    public boolean equals(Object o) {

        // Two positions are equal only when all four coordinates are nonzero and match exactly. A
        // point at latitude 0.0 therefore never equals anything, itself included: (0.0, 24.7)
        // against (0.0, 24.7) gives false.
        if (!(o instanceof PsgrPosition)) return false;

        PsgrPosition psgrPosition = (PsgrPosition) o;

        return latitude != 0.0 && longitude != 0.0 && psgrPosition.getLatitude() != 0.0 && psgrPosition.getLongitude() != 0.0 &&
                psgrPosition.getLatitude() == this.latitude && psgrPosition.getLongitude() == this.longitude;
    }

    @Override
    public String getName() {
        return "psgr-position";
    }
}
