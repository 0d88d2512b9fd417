/*
 * Collects referral statistics parsed from a JSON array. Each element becomes a ReferralEntry:
 * level -1 fills primaryEntry, level 0 fills secondaryEntry, and every other level is merged into
 * entries by description. loaded becomes true once a call finishes, even for an empty array, and
 * entries is never cleared, so repeated calls accumulate.
 */
package est.taxi.android.state;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralStats {
    public boolean loaded = false;
    public ReferralEntry primaryEntry = new ReferralEntry();
    public ReferralEntry secondaryEntry = new ReferralEntry();
    public HashMap<String, ReferralEntry> entries = new HashMap<String, ReferralEntry>();

    public void parseEntries(JSONArray items) {
        int len = items.length();
        if (len == 0) {
            loaded = true;
            return;
        }
        for (int i = 0; i < len; i++) {
            try {
                // getJSONObject throws for an element that isn't an object; the empty catch skips
                // it and the loop continues with the next.
                ReferralEntry entry = new ReferralEntry(items.getJSONObject(i));
                // A missing level reads as -2, so such entries land in the description map.
                if (entry.level == -1) {
                    primaryEntry = entry;
                } else if (entry.level == 0) {
                    secondaryEntry = entry;
                } else {
                    ReferralEntry curEntry = entries.get(entry.description);
                    // For a repeated description only referralsNumber is taken over: entries for
                    // the same description with 3 and then 5 keep the first entry's other fields
                    // and end with 5 referrals.
                    if (curEntry != null) {
                        curEntry.mergeFrom(entry);
                    } else {
                        entries.put(entry.description, entry);
                    }
                }
            } catch (JSONException e) {}
        }
        loaded = true;
    }

    public static class ReferralEntry {
        public int level;
        public String description;
        public long accountCreateDate;
        public int referralsNumber;

        ReferralEntry() {
        }

        ReferralEntry(JSONObject object) {
            level = object.optInt("level", -2);
            description = object.optString("description");
            accountCreateDate = object.optLong("account_create_dt", 0);
            referralsNumber = object.optInt("referrals_number", 0);
        }

        void mergeFrom(ReferralEntry other) {
            referralsNumber = other.referralsNumber;
        }
    }
}
