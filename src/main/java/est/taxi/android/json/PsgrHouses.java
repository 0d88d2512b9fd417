/*
 * Holds a house search result: the pattern that was searched and the houses that match it.
 * onChanged builds a new house list from "houses" each time, and getHouses hands out a copy taken
 * while holding that list's lock.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PsgrHouses extends SMapJSON {
    private String pattern;
    private ArrayList<PsgrAddrHouse> houses;

    public PsgrHouses() {
        this.loadFromString((String) null);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrHouses();
    }

    @Override
    protected void onChanged() {
        if (this.isEmpty()) return;

        pattern = optString("ptrn");

        // A new list on each change, so copies handed out earlier keep their contents.
        houses = new ArrayList<>();
        synchronized (houses) {
            JSONArray housesJsonArray = getJsonArray("houses");
            if (housesJsonArray != null && housesJsonArray.length() > 0) {
                for (int i = 0; i < housesJsonArray.length(); i++) {
                    try {
                        // An entry that is not a JSON object is logged and skipped, and the rest
                        // still load.
                        houses.add(new PsgrAddrHouse(housesJsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        Logger.logExceptionDetails("PsgrHouses", "", e);
                    }
                }
            }
        }
    }

    public ArrayList<PsgrAddrHouse> getHouses() {
        // Creates an empty list on first use so callers never get null.
        if (houses == null) {
            houses = new ArrayList<>();
        }
        synchronized (houses) {
            return new ArrayList<>(houses);
        }
    }

    @Override
    public String getName() {
        return "psgr-houses";
    }
}
