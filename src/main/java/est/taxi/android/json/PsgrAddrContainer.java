/*
 * Holds an address search result: the pattern that was searched and the list of matching
 * addresses. onChanged builds a new list from "addr-list" each time, and getAddresses hands out a
 * copy taken while holding that list's lock.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PsgrAddrContainer extends SMapJSON {
    private String pattern;
    private ArrayList<PsgrAddr> addresses;

    public PsgrAddrContainer() {
        this.loadFromString((String) null);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrAddrContainer();
    }

    @Override
    protected void onChanged() {
        super.onChanged();
        if (this.isEmpty()) return;

        pattern = optString("ptrn");

        // A new list is created on each change, so copies handed out earlier are not affected.
        addresses = new ArrayList<>();
        synchronized (addresses) {
            JSONArray addrJsonArray = getJsonArray("addr-list");
            if (addrJsonArray != null && addrJsonArray.length() > 0) {
                for (int i = 0; i < addrJsonArray.length(); i++) {
                    try {
                        // An entry that is not a JSON object is logged and skipped, and the rest
                        // still load.
                        addresses.add(new PsgrAddr(addrJsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        Logger.logException("PsgrAddrContainer", "", e);
                    }
                }
            }
        }
    }

    public String getPattern() {
        // Returns "" instead of null when no pattern was loaded.
        return pattern != null ? pattern : "";
    }

    public ArrayList<PsgrAddr> getAddresses() {
        // Creates an empty list on first use so callers never get null.
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        synchronized (addresses) {
            return new ArrayList<>(addresses);
        }
    }

    @Override
    public String getName() {
        return "psgr-addr-container";
    }
}
