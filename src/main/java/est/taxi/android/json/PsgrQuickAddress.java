/*
 * Converts a "quick-address" JSON object into a PsgrAddr, mapping each hyphenated key onto the
 * matching setter and reading coordinates with a 0.0 fallback.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

/**
 * Быстрый адрес
 */

public class PsgrQuickAddress extends SMapJSON {

    private PsgrAddr address = new PsgrAddr();

    public PsgrQuickAddress(){
        loadFromString(null);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrQuickAddress();
    }

    @Override
    protected void onChanged() {

        super.onChanged();

        if(!isEmpty()){
            // A new PsgrAddr is built on each non-empty change, so an address already returned by
            // getAddress is not altered. An empty payload keeps the previous address.
            address = new PsgrAddr();
            address.setId(optLong("quick-address-id"));
            address.setQuickAddressGroupId(optLong("quick-address-type-id"));
            address.setLatitude(getDouble("latitude", 0.0));
            address.setLongitude(getDouble("longitude", 0.0));
            address.setStreetId(optLong("street-id"));
            address.setStreet(optString("street-name"));
            address.setHouse(optString("house"));
            // The type is fixed at 2 for every address built here.
            address.setType(2);
            address.setName(optString("quick-address-name"));
        }
    }

    public PsgrAddr getAddress(){
        return address;
    }

    @Override
    public String getName() {
        return "quick-address";
    }
}
