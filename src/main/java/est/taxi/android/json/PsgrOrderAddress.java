/*
 * Order address model that keeps four cached fields in step with short JSON keys: each setter
 * writes both the field and its key, and onChanged reads the keys back into the fields.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

public class PsgrOrderAddress extends SMapJSON {

    private long addressId; // адрес в БД, если не актульно, то = -1
    private int addressType;
    private String street;
    private String building;

    @Override
    public JsonModel createEmpty() {
        return new PsgrOrderAddress();
    }

    @Override
    protected void onChanged() {
        super.onChanged();
        if (!isEmpty()) {
            // A missing id falls back to -1 and a missing type to 0. When the JSON is empty, the
            // fields keep their previous values.
            addressId = getLong("a-id", -1);
            addressType = getInt("a-t", 0);
            street = optString("a-str");
            building = optString("a-bld");
        }
    }

    public void setAddressId(long addressId) {
        this.addressId = addressId;
        putValue("a-id", addressId);
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
        putValue("a-t", addressType);
    }

    public void setStreet(String s) {
        street = s;
        putValue("a-str", s);
    }

    public void setBuilding(String s) {
        building = s;
        putValue("a-bld", s);
    }

    @Override
    public String getName() {
        return "psgr-order-address";
    }

}
