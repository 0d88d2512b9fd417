/*
 * Wraps the app's private settings file with typed getters and setters for startup flags, device
 * identity and profile, last known location and per-service-level extra service choices. One
 * editor is created per instance and reused by all writes, each committed asynchronously with
 * apply. Several getters let values from App.ServerConfig override stored ones, so stored data is
 * only part of the answer. Service level choices are kept as one JSON array string: every change
 * reads the whole list, edits it in memory and writes it back.
 */
package est.taxi.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import est.taxi.android.App;
import est.taxi.android.json.AddServicePreferences;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.json.ServiceLevelPreferences;
import est.taxi.android.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для хранения операций с настройками приложения
 */
public class PreferencesUtils {

    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    private final boolean firstStart;

    public PreferencesUtils() {
        prefs = App.instance.getSharedPreferences(
                "est.SETTINGS",
                Context.MODE_PRIVATE);
        editor = prefs.edit();
        // Read before the flag is overwritten below, so only the first instance ever created on an
        // install, until app data is cleared, sees true; later instances, even in the same
        // process, see false.
        firstStart = prefs.getBoolean("est.FIRST_START", true);

        // Если пришли сюда значит первый запуск приложения был
        // тобишь он больше не первый
        editor.putBoolean("est.FIRST_START", false).apply();
    }

    public synchronized boolean isFirstStart() {
        return firstStart;
    }

    public synchronized void setLastVersion(int version) {
        editor.putInt("est.LAST_VERSION", version);
        editor.apply();
    }

    /**
     * Returns currentVersion when nothing was stored, so a fresh install looks as if the last
     * version equals the current one.
     */
    public synchronized int getLastVersion(int currentVersion) {
        return prefs.getInt(
                "est.LAST_VERSION",
                currentVersion);
    }

    /**
     * True until setOldAuthSystemDisabled has been called once, with either value.
     */
    public synchronized boolean isOldAuthSystemPrefUnset() {
        return !prefs.contains("est.PREF_OLD_AUTH_SYSTEM_DISABLED");
    }

    public boolean consumeFirstRocketShow() {
        // True only on the first call ever; the write that follows makes the key exist for every
        // later call.
        boolean isFirst = !prefs.contains("est.PREF_FIRST_SHOW_ROCKET");
        editor.putBoolean("est.PREF_FIRST_SHOW_ROCKET", false).apply();
        return isFirst;
    }

    public boolean consumeOpeningMenuShow() {
        // Returns whether the key already existed, so the very first call gives false and every
        // later call gives true.
        boolean isFirst = prefs.contains("est.PREF_SHOW_OPENING_MENU");
        editor.putBoolean("est.PREF_SHOW_OPENING_MENU", true).apply();
        return isFirst;
    }

    public synchronized boolean isOldAuthSystemDisabled() {
        return prefs.getBoolean("est.PREF_OLD_AUTH_SYSTEM_DISABLED", false);
    }

    public synchronized void setOldAuthSystemDisabled(boolean needHide) {
        editor.putBoolean("est.PREF_OLD_AUTH_SYSTEM_DISABLED", needHide).apply();
    }

    public synchronized int getMapType() {
        return prefs.getInt(
                "est.MAP_TYPE",
                1);
    }

    public synchronized String getDeviceId() {
        String deviceId = prefs.getString("est.DEVICE_ID", "");

        // A non-null defaultHost from the server config replaces the stored id; otherwise the
        // stored id is returned, or an empty string if none was set.
        if (App.ServerConfig.defaultHost != null) {
            deviceId = App.ServerConfig.defaultHost;
        }

        return deviceId;
    }

    public synchronized boolean hasDeviceId() {
        // Checks only the stored key, so it can be false while getDeviceId returns the configured
        // override.
        return prefs.contains("est.DEVICE_ID");
    }

    public synchronized void setDeviceId(String appId) {
        editor.putString("est.DEVICE_ID", appId);
        editor.apply();
    }

    public synchronized String getAppId() {
        // Read from a separate preferences file, not the one this class holds; empty string when
        // absent.
        return App.instance.getSharedPreferences("app_data", Context.MODE_PRIVATE).getString("app_id", "");
    }

    public synchronized void clearAppId() {
        App.instance.getSharedPreferences("app_data", Context.MODE_PRIVATE).edit().remove("app_id").apply();
    }

    public synchronized void setDeviceProfile(PassengerProfile profile) {
        editor.putString("est.DEVICE_PROFILE", profile.getJson().toString());
        editor.apply();
    }

    public synchronized void clearDeviceProfile() {
        // Writes an empty string rather than removing the key, which getDeviceProfile reads the
        // same way as a profile that was never stored.
        editor.putString("est.DEVICE_PROFILE", "");
        editor.apply();
    }

    public synchronized PassengerProfile getDeviceProfile() {
        String res = prefs.getString("est.DEVICE_PROFILE", "");
        return new PassengerProfile(res);
    }

    public synchronized void setDeviceProfileActivated(boolean isActivated) {
        Logger.warn("PreferencesUtils", "setDeviceProfileIsActivated " + isActivated);
        editor.putBoolean("est.DEVICE_PROFILE_ACTIVATED", isActivated);
        editor.apply();
    }

    public synchronized boolean isDeviceProfileActivated() {
        boolean e = true;
        // With a configured defaultHost the profile always counts as activated; otherwise the
        // stored flag is used, false if never set.
        if (App.ServerConfig.defaultHost == null) {
            e = prefs.getBoolean("est.DEVICE_PROFILE_ACTIVATED", false);
            Logger.warn("PreferencesUtils", "isDeviceProfileActivated " + e);
        }

        return e;
    }

    // set once the auth client reports a logged-in person (level > 1): the old (device-id) system is off
    public synchronized boolean isAuthorized() {
        return isOldAuthSystemDisabled();
    }

    public synchronized boolean isGuestMode() {
        return !isAuthorized();
    }

    public synchronized boolean hasCity() {
        // A city counts as set only for a positive city id; zero or negative ids mean none.
        return getDeviceProfile().getCityId() > 0;
    }

    // reads the stored settings from disk before the first screen asks for them
    public synchronized void load() {
        prefs.getAll();
    }

    public synchronized void saveLastLocation(Location location) {
        // Coordinates are stored as floats, which keep about seven significant digits, e.g. a
        // latitude of 55.7558260 comes back near 55.75583.
        editor.putFloat("est.LAST_LOCATION_LAT2", (float)location.getLatitude());
        editor.putFloat("est.LAST_LOCATION_LNG2", (float)location.getLongitude());
        editor.putFloat("est.LAST_LOCATION_ACC", location.getAccuracy());
        editor.putString("est.LAST_LOCATION_PROVIDER", location.getProvider());
        editor.putLong("est.LAST_LOCATION_TIME", location.getTime());
        editor.apply();
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the greatest age of a saved fix that getLastLocation
     * still uses.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

    public synchronized Location getLastLocation() {
        Location location = new Location(
                prefs.getString(
                        "est.LAST_LOCATION_PROVIDER",
                        "EST_RECONSTRUCTED_LOCATION_PROVIDER"
                )
        );
        // Configured fallback coordinates take priority over any saved fix; only the saved time
        // and accuracy are kept with them.
        if (App.ServerConfig.fallbackLatitude != null && App.ServerConfig.fallbackLongitude != null) {
            location.setTime(prefs.getLong("est.LAST_LOCATION_TIME", 0));
            location.setLatitude(App.ServerConfig.fallbackLatitude);
            location.setLongitude(App.ServerConfig.fallbackLongitude);
            location.setAccuracy(prefs.getFloat("est.LAST_LOCATION_ACC", 0));
            return location;
        }

        double lat = prefs.getFloat("est.LAST_LOCATION_LAT2", 0);
        double lng = prefs.getFloat("est.LAST_LOCATION_LNG2", 0);
        long time = prefs.getLong("est.LAST_LOCATION_TIME", 0);
        float acc = prefs.getFloat("est.LAST_LOCATION_ACC", 0);

        // Если координат нет или они старше суток, берём запасные координаты
        // с точностью 10 км
        if ((lat != 0 || lng != 0) && !((System.currentTimeMillis() - time) > ONE_DAY)) {
            location.setTime(time);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(acc);
            return location;
        }

        // Time 0 and a 10,000 m accuracy mark this location as a coarse reconstruction rather than
        // a real fix.
        location.setTime(0);
        lat = App.instance.stateHolder.getLatitude();
        lng = App.instance.stateHolder.getLongitude();
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10000);
        return location;
    }

    public synchronized void setReferrerLink(String link) {
        editor.putString("est.PREF_REFERRER_LINK", link);
        editor.apply();
    }

    public synchronized String getInterfaceLanguage() {
        return prefs.getString("est.PREF_INTERFACE_LANGUAGE", "default");
    }

    public synchronized void setRateAppMessageTime(long time) {
        editor.putLong("est.PREF_RATE_APP_MESSAGE_TIME", time).apply();
    }

    public synchronized long getRateAppMessageTime() {
        return prefs.getLong("est.PREF_RATE_APP_MESSAGE_TIME", 0L);
    }

    public synchronized void setDefaultServiceLevel(long serviceLevelId) {
        editor.putLong("DefaultServiceLevel", serviceLevelId).apply();
    }

    public synchronized long getDefaultServiceLevel() {
        return prefs.getLong("DefaultServiceLevel", 0);
    }

    public synchronized ServiceLevelPreferences findServiceLevelPreferences(long settlementId, long taxiId, long serviceLevelId) {
        ServiceLevelPreferences result = null;

        List<ServiceLevelPreferences> levels = loadServiceLevelPreferences();
        if (levels != null) {
            for (ServiceLevelPreferences level : levels) {
                // Returns the first stored entry matching all three ids, or null when none matches
                // or nothing is stored.
                if (settlementId == level.getSettlementId()
                        && taxiId == level.getTaxiId()
                        && serviceLevelId == level.getServiceLevelId()) {
                    result = level;
                    break;
                }
            }
        }

        return result;
    }

    private synchronized List<ServiceLevelPreferences> loadServiceLevelPreferences() {

        List<ServiceLevelPreferences> levels = null;

        // Null is returned when the key is missing or empty; if the string is not a JSON array,
        // the constructor throws before the list exists, so null is returned too.
        String raw = prefs.getString("est.PSGR_SERVICE_LEVEL_PREFERENCES", "");
        if (raw.length() > 0) {
            try {
                JSONArray array = new JSONArray(raw);
                final int len = array.length();
                levels = new ArrayList<>(len);
                for (int i = 0; i < len; i++) {
                    JSONObject jObj = array.getJSONObject(i);
                    ServiceLevelPreferences slp = new ServiceLevelPreferences(jObj);
                    Logger.verbose("PreferencesUtils", "Found ServiceLevelPreferences object: " + slp.getJson().toString());
                    levels.add(slp);
                }
            } catch (JSONException e) {
                // Уже прочитанные элементы остаются в списке
                Logger.logException("PreferencesUtils", "", e);
            }
        } else {
            Logger.verbose("PreferencesUtils", "No service levels found");
        }
        return levels;
    }

    public synchronized void addServiceToLevel(long settlementId, long taxiId, long serviceLevelId, String serviceAcronym, int serviceState) {
        // Finds the entry, sets this acronym's state, replacing any earlier state for the same
        // acronym, then saves the whole entry.
        ServiceLevelPreferences existing = findServiceLevelPreferences(settlementId, taxiId, serviceLevelId);

        if (existing == null) {
            Map<String, AddServicePreferences> addServices = new HashMap<>();
            addServices.put(serviceAcronym, new AddServicePreferences(serviceAcronym, serviceState));
            ServiceLevelPreferences slp = new ServiceLevelPreferences(settlementId, taxiId, serviceLevelId, addServices);
            saveServiceLevelPreferences(slp);
        } else {
            // The stored entry's map is changed in place and wrapped in a new entry; saving then
            // replaces the old entry with the same three ids.
            Map<String, AddServicePreferences> addServices = existing.getAddServices();
            addServices.put(serviceAcronym, new AddServicePreferences(serviceAcronym, serviceState));
            ServiceLevelPreferences slp = new ServiceLevelPreferences(settlementId, taxiId, serviceLevelId, addServices);
            saveServiceLevelPreferences(slp);
        }

    }

    private synchronized void saveServiceLevelPreferences(ServiceLevelPreferences sp) {
        // Reloads from storage rather than taking a list from the caller, so the write starts from
        // the latest stored state.
        List<ServiceLevelPreferences> serviceLevelPreferences = loadServiceLevelPreferences();
        List<ServiceLevelPreferences> newSLPreferences;

        if (serviceLevelPreferences != null) {
            long settlementId = sp.getSettlementId();
            long serviceLevelId = sp.getServiceLevelId();

            // Removes the first entry with the same three ids and appends the new one, so an
            // updated entry moves to the end and each id triple stays single while writes go
            // through here; stopping right after the removal keeps the loop from advancing over
            // the changed list.
            for (ServiceLevelPreferences preferences : serviceLevelPreferences) {
                if (preferences.getSettlementId() == settlementId && preferences.getTaxiId() == sp.getTaxiId() && preferences.getServiceLevelId() == serviceLevelId) {
                    serviceLevelPreferences.remove(preferences);
                    break;
                }
            }

            newSLPreferences = serviceLevelPreferences;

        } else {
            newSLPreferences = new ArrayList<>(1);
        }

        newSLPreferences.add(sp);

        writeServiceLevelList(newSLPreferences);
    }

    private synchronized void writeServiceLevelList(List<ServiceLevelPreferences> listOfLevels) {
        // A null list is written as an empty JSON array.
        JSONArray array = new JSONArray();
        if (listOfLevels != null) {
            for (ServiceLevelPreferences slp : listOfLevels) {
                array.put(slp.getJson());
            }
        }

        editor.putString("est.PSGR_SERVICE_LEVEL_PREFERENCES", array.toString());
        editor.apply();
    }

    public synchronized void removeServiceFromLevel(long settlementId, long taxiId, long serviceLevelId, String serviceAcronym) {
        List<ServiceLevelPreferences> levels = loadServiceLevelPreferences();
        if (levels != null) {
            boolean founded = false;

            for (ServiceLevelPreferences preferences : levels) {
                if (settlementId == preferences.getSettlementId()
                        && taxiId == preferences.getTaxiId()
                        && serviceLevelId == preferences.getServiceLevelId()) {

                    founded = true;
                    Map<String, AddServicePreferences> addServices = preferences.getAddServices();
                    // An entry without a map is left as it is and nothing is written.
                    if (addServices != null) {
                        addServices.remove(serviceAcronym);
                        // Removing the last extra service drops the whole entry; if no entries
                        // remain the key is deleted, so later loads return null rather than an
                        // empty list.
                        if (addServices.isEmpty()) {
                            levels.remove(preferences);
                            if (levels.isEmpty()) {
                                clearServiceLevelPreferences();
                            } else {
                                writeServiceLevelList(levels);
                            }
                        } else {
                            // Otherwise the shortened map goes through
                            // saveServiceLevelPreferences, which reloads the list from storage and
                            // replaces the entry by its ids.
                            ServiceLevelPreferences sp = new ServiceLevelPreferences(settlementId, taxiId, serviceLevelId, addServices);
                            saveServiceLevelPreferences(sp);
                        }
                    }

                    break;
                }
            }

            // Nothing matched and the stored array is empty, e.g. "[]", so the key is removed.
            if (!founded && levels.isEmpty()) {
                clearServiceLevelPreferences();
            }
        }
    }

    private synchronized void clearServiceLevelPreferences() {
        editor.remove("est.PSGR_SERVICE_LEVEL_PREFERENCES");
        editor.apply();
    }
    /**
     * Removes the saved registration fields together in a single apply.
     */
    public synchronized void clearRegistrationData() {
        editor.remove("est.REG_SAVED_NAME");
        editor.remove("est.REG_SAVED_FAMILY");
        editor.remove("est.REG_SAVED_PHONE_CODE");
        editor.remove("est.REG_SAVED_PHONE");
        editor.remove("est.REG_SAVED_EMAIL");
        editor.remove("est.REG_SAVED_COUNTRY_ID ");
        editor.apply();
    }

}
