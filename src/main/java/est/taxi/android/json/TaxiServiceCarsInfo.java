/*
 * Car counts and a position for a taxi service, read from the uppercase keys "LAT", "LON",
 * "ONLINE", "FREE" and "NEAR" into public fields that the getters return.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

public class TaxiServiceCarsInfo extends SMapJSON {

    /**
     * These start at 0 and are replaced by optInteger results once non-empty data arrives; empty
     * data leaves the previous values.
     */
    public Integer online = 0;
    public Integer free = 0;
    public Integer near = 0;
    public double lat;
    public double lon;

    public TaxiServiceCarsInfo(String rawData) {
        this.loadFromString(rawData);
    }

    @Override
    public JsonModel createEmpty() {
        return new TaxiServiceCarsInfo(null);
    }

    @Override
    protected void onChanged() {
        super.onChanged();

        if(isEmpty()) return;

        lat = getDouble("LAT", 0.0);
        lon = getDouble("LON", 0.0);

        online = optInteger("ONLINE");
        free = optInteger("FREE");
        near = optInteger("NEAR");
    }

    public Integer getOnline() {
        return online;
    }

    public Integer getFree() {
        return free;
    }

    public Integer getNear() {
        return near;
    }

    @Override
    public String getName() {
        return null;
    }
}
