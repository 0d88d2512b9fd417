/*
 * Parses the "currencies" array of a "psgr-json-currencies" payload into DrvCurrency objects with
 * Gson, building a fresh list on each getCurrencies call.
 */
package est.taxi.android.json;

import com.google.gson.Gson;

import est.connection.json.JsonModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PsgrCurrencies extends JsonModel {

    @Override
    public JsonModel createEmpty() {
        return new PsgrCurrencies();
    }

    public ArrayList<DrvCurrency> getCurrencies(){

        ArrayList<DrvCurrency> result = new ArrayList<>();
        Gson gson = new Gson();

        JSONArray jsonArray = (JSONArray) getJsonArray("currencies");
        // A missing or empty array gives an empty list. A non-object element is printed and
        // skipped and a null Gson result is dropped, so the list can be shorter than the array.
        if(jsonArray != null && jsonArray.length() > 0){
            for(int i = 0; i < jsonArray.length(); ++i) {
                try {
                    DrvCurrency currency = gson.fromJson(jsonArray.getJSONObject(i).toString(), DrvCurrency.class);
                    if (currency != null)
                        result.add(currency);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    @Override
    public String getName() {
        return "psgr-json-currencies";
    }

}
