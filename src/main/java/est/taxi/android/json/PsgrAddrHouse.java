/*
 * Holds one house found for a street: its address id, house number and coordinates.
 * PsgrAddr.setFromHouse reads these values to fill an address.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

import org.json.JSONObject;

public class PsgrAddrHouse extends SMapJSON {
    private long addressId;
    private String house;

    private double latitude;
    private double longitude;

    public PsgrAddrHouse() {
        this.loadFromString((String) null);
    }

    public PsgrAddrHouse(JSONObject startJson) {
        this.setJson(startJson);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrAddrHouse();
    }

    @Override
    protected void onChanged() {
        // An empty model leaves the fields at their Java defaults, which means id 0 rather than
        // -1.
        if (this.isEmpty()) return;

        // A loaded house with no "address-id" gets -1, and missing coordinates become 0, which
        // PsgrAddr treats as having no coordinates.
        addressId = getLong("address-id", -1);
        house = optString("house");
        latitude = getDouble("lat", 0d);
        longitude = getDouble("long", 0d);
    }

    public long getAddressId() {
        return addressId;
    }

    public String getHouse() {
        return house;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getName() {
        return "psgr-addr-house";
    }
}
