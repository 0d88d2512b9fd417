/*
 * Reads a "person-referrals" payload into two lists of Referral: getClients reads the "client"
 * array and getDrivers reads "driver". Each call walks the array, turns every element back into a
 * string and lets Gson map it onto Referral's annotated fields. Nothing is cached, so every call
 * pays for the full parse.
 */
package est.taxi.android.json;

import com.google.gson.Gson;

import est.connection.json.JsonModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PersonReferrals extends JsonModel {

    @Override
    public JsonModel createEmpty() {
        return new PersonReferrals();
    }

    public ArrayList<Referral> getClients(){

        ArrayList<Referral> result = new ArrayList<>();
        Gson gson = new Gson();

        // A missing or empty array yields an empty list, never null.
        JSONArray jsonArray = (JSONArray) getJsonArray("client");
        if(jsonArray != null && jsonArray.length() > 0){
            for(int i = 0; i < jsonArray.length(); ++i) {
                try {
                    Referral referral = gson.fromJson(jsonArray.getJSONObject(i).toString(), Referral.class);
                    if (referral != null)
                        result.add(referral);
                } catch (JSONException e) {
                    // An element that is not a JSON object is printed and skipped, and the
                    // remaining elements still load.
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public ArrayList<Referral> getDrivers(){

        ArrayList<Referral> result = new ArrayList<>();
        Gson gson = new Gson();

        JSONArray jsonArray = (JSONArray) getJsonArray("driver");
        if(jsonArray != null && jsonArray.length() > 0){
            for(int i = 0; i < jsonArray.length(); ++i) {
                try {
                    Referral referral = gson.fromJson(jsonArray.getJSONObject(i).toString(), Referral.class);
                    if (referral != null)
                        result.add(referral);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    @Override
    public String getName() {
        return "person-referrals";
    }
}
