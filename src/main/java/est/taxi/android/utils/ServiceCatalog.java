/*
 * Keeps a static map of additional services keyed by acronym; load fills it one JSON object at a
 * time, and get and getName read it.
 */
package est.taxi.android.utils;

import java.util.HashMap;

import org.json.JSONObject;

import est.taxi.android.log.Logger;

public class ServiceCatalog {

    public static class ServiceInfo {
        public String acronym;
        public String name;
        public String description;
        public boolean isAuto;
        public boolean isMultiple;

        /**
         * A missing key throws and is only logged. Fields read before it stay set, the rest stay
         * null or false, and load still stores the object.
         */
        ServiceInfo(JSONObject jso) {
            try {
                acronym = jso.getString("acronym");
                name = jso.getString("name");
                description = jso.getString("desc");
                isAuto = jso.optInt("is-auto", 0) != 0;
                isMultiple = jso.optInt("is-multiple", 0) != 0;
            } catch (Exception e) {
                Logger.logException("AddServicesCollector", "", e);
            }
        }
    }

    private static HashMap<String, ServiceInfo> services = new HashMap<>();

    public static void load(JSONObject jso) {
        ServiceInfo si = new ServiceInfo(jso);
        // A repeated acronym replaces the earlier entry.
        services.put(si.acronym, si);
    }

    public static ServiceInfo get(String acronym) {
        return services.get(acronym);
    }

    public static String getName(String acronym) {
        ServiceInfo si = services.get(acronym);
        // An unknown acronym falls back to the acronym itself.
        return si != null ? si.name : acronym;
    }
}
