/*
 * Initial configuration payload. onChanged caches the invite text, invite URL and referral code
 * and copies the raw "car-classes" entries. As a side effect, it pushes the "city-center"
 * coordinates into the app-wide state holder.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.App;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PsgrZeroConfig extends SMapJSON {

    private String inviteText;
    private String inviteUrl;
    private String refcode;

    private ArrayList<Object> carClasses;

    public PsgrZeroConfig(String rawData) {
        this.loadFromString(rawData);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrZeroConfig(null);
    }

    @Override
    protected void onChanged() {
        if (isEmpty()) return;

        inviteText = optString("invite-text");
        inviteUrl = optString("invite-url");

        refcode = optString("refcode");

        carClasses = new ArrayList<>();
        JSONArray jsonArray = getJsonArray("car-classes");
        // A missing array gives count 0 and an empty list, and an entry that cannot be read is
        // printed and skipped.
        int count = jsonArray == null ? 0 : jsonArray.length();
        for (int i = 0; i < count; i++) {
            try {
                Object obj = jsonArray.get(i);
                carClasses.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Any exception here, such as a missing "la" or "lo" key, is swallowed, so the rest of the
        // config still loads and the stored coordinates stay as they were.
        try {
            JSONObject cityCenterObj = (JSONObject) getObject("city-center");
            double latitude = cityCenterObj.getDouble("la");
            double longtitude = cityCenterObj.getDouble("lo");
            // Coordinates are applied only when both are nonzero, so la 59.4 with lo 0 is ignored.
            if (latitude != 0 && longtitude != 0) {
                App.instance.stateHolder.setCoordinates(latitude, longtitude);
            }
        } catch (Exception e) {

        }
    }

    public String getInviteUrl() {
        return inviteUrl;
    }


    public String getRefcode() {
        return refcode;
    }

    @Override
    public String getName() {
        return "psgr-zero-config";
    }

}
