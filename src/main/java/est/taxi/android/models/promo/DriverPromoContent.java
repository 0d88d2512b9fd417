/*
 * queryBase must run before the per-user calls. Until it does, base is null: getSubjectById leaves
 * lastTimePosted unset, getFirstSelectedSubjectId returns -1, and setSubjectValue and
 * clearSubjectValue do nothing. getLandings never returns null; after a failed or skipped load it
 * puts an empty Landings in place. Posted subjects are stored with the subject id as a string key
 * and the posting time as the value.
 */
package est.taxi.android.models.promo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import est.taxi.android.App;
import est.taxi.android.log.Logger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

// The promo landings (from the app's assets, promo/landings.json) and, per user, the subjects he has
// posted: subject id -> the time of posting (ISO date-time), kept in the preferences "promo_<user id>"
public class DriverPromoContent {
    private static final String LANDINGS_ASSET = "promo/landings.json";

    private final String link;
    private Landings landings;
    private SharedPreferences base;

    public DriverPromoContent(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    // Loads the landings and the posted subjects of the given user
    public void queryBase(Long userId) {
        Context context = App.instance;
        // A null userId opens the preferences file "promo_null".
        base = context.getSharedPreferences("promo_" + userId, Context.MODE_PRIVATE);
        try (Reader reader = new InputStreamReader(context.getAssets().open(LANDINGS_ASSET), "UTF-8")) {
            landings = new Gson().fromJson(reader, Landings.class);
        } catch (Exception e) {
            Logger.logException("DriverPromoContent", "no landings", e);
        }
    }

    public Landings getLandings() {
        if (landings == null || landings.getLandings() == null) landings = new Landings();
        return landings;
    }

    public Landing getLandingAt(int position) {
        // There is no bounds check, so a position outside the list throws
        // IndexOutOfBoundsException.
        return getLandings().getLandings().get(position);
    }

    public LandingContentItem getLandingItemAt(int landingPosition, int itemPosition) {
        return getLandingAt(landingPosition).getContent().getItems().get(itemPosition);
    }

    public LandingContentItemSubject getSubjectById(int subjectId) {
        for (Landing landing : getLandings().getLandings()) {
            // Landings without content are skipped; the items and subject lists of the rest are
            // walked without null checks.
            if (landing.getContent() == null) continue;
            for (LandingContentItem item : landing.getContent().getItems()) {
                for (LandingContentItemSubject subject : item.getSubjects()) {
                    if (subject.getId() == subjectId) {
                        // Each lookup reloads lastTimePosted from storage, giving null when the
                        // subject was never posted or has been cleared.
                        if (base != null) subject.setLastTimePosted(base.getString(String.valueOf(subjectId), null));
                        return subject;
                    }
                }
            }
        }
        return null;
    }

    // -1 when the user has posted none
    public int getFirstSelectedSubjectId() {
        if (base == null) return -1;
        // getAll returns a map with no defined order, so when several subjects are stored any one
        // of them may come back; keys that are not numbers are skipped.
        for (Map.Entry<String, ?> entry : base.getAll().entrySet()) {
            if (entry.getValue() != null) {
                try {
                    return Integer.parseInt(entry.getKey());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return -1;
    }

    public void setSubjectValue(int subjectId, String timePosted) {
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // getSubjectById that follows already sees the new time.
        if (base != null) base.edit().putString(String.valueOf(subjectId), timePosted).apply();
    }

    public void clearSubjectValue(int subjectId) {
        if (base != null) base.edit().remove(String.valueOf(subjectId)).apply();
    }
}
