/*
 * Taxi service details read from uppercase keys: id, name, raw phone text and a list of phone
 * strings from the "PHONE" array. All of these are public fields set in onChanged.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiServiceInfo extends SMapJSON {

    public Long id;
    public String name;
    public String phoneRaw;
    public ArrayList<String> phones;

    @Override
    public JsonModel createEmpty() {
        return new TaxiServiceInfo(null);
    }

    public TaxiServiceInfo(JSONObject jsonObject) {

        setJson(jsonObject);
    }

    @Override
    protected void onChanged() {


        // There is no empty check here, so every change resets all four fields.
        id = optLong("ID");
        name = optString("NAME");
        phoneRaw = optString("PHONE_RAW");

        // The phone list is a new list each time, and an entry that cannot be read as a string is
        // logged and skipped.
        phones = new ArrayList<>();
        JSONArray jsonArray = getJsonArray("PHONE");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    phones.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    Logger.logException("taxi", "", e);
                }
            }
        }
    }

    @Override
    public String getName() {
        return null;
    }
}
