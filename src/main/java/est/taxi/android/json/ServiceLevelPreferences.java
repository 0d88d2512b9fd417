/*
 * Preferences record for one service level: settlement, taxi and service-level ids plus a map of
 * AddServicePreferences keyed by acronym. One constructor wraps existing JSON and lets onChanged
 * rebuild the fields. The other builds the JSON from given values, storing the map as the
 * "add-services" array.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLevelPreferences extends SMapJSON {

    private long settlementId;
    private long taxiId;
    private long serviceLevelId;
    private Map<String, AddServicePreferences> addServices;

    public ServiceLevelPreferences(JSONObject jsonObject) {
        setJson(jsonObject);
    }

    public ServiceLevelPreferences(long settlementId, long taxiId, long serviceLevelId, Map<String, AddServicePreferences> addServices) {
        JSONObject jo = new JSONObject();

        this.settlementId = settlementId;
        this.taxiId = taxiId;
        this.serviceLevelId = serviceLevelId;
        // The caller's map is kept by reference, not copied, so later changes to it show through
        // getAddServices but not in the JSON built below.
        this.addServices = addServices;

        try {
            jo.put("settlement-id", this.settlementId);
            jo.put("taxi-id", this.taxiId);
            jo.put("service-level-id", this.serviceLevelId);

            JSONArray addServicesArray = new JSONArray();

            // Map keys are not written; only each value's JSON goes into the array, in the map's
            // iteration order.
            for (String k: this.addServices.keySet()) {
                addServicesArray.put(this.addServices.get(k).getJson());
            }

            jo.put("add-services", addServicesArray);

        } catch (JSONException ex) {
            // A put failure is logged, and setJson still runs with whatever was added before it.
            Logger.logException("ServiceLevelPreferences", "", ex);
        }

        setJson(jo);
    }

    public long getSettlementId() {
        return settlementId;
    }

    public long getTaxiId() {
        return taxiId;
    }

    public long getServiceLevelId() {
        return serviceLevelId;
    }

    public Map<String, AddServicePreferences> getAddServices() {
        return addServices;
    }

    @Override
    protected void onChanged() {
        super.onChanged();

        if (!isEmpty()) {
            settlementId = getLong("settlement-id", 0);
            taxiId = getLong("taxi-id", 0);
            serviceLevelId = getLong("service-level-id", 0);

            // A new HashMap replaces the old one on every non-empty change, so a map returned
            // earlier keeps its old contents.
            addServices = new HashMap<String, AddServicePreferences>();

            JSONArray jsonArray = getJsonArray("add-services");

            try {

                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {

                    JSONObject serviceJo = jsonArray.getJSONObject(i);
                    AddServicePreferences addService = new AddServicePreferences(serviceJo);

                    // Entries with the same acronym overwrite each other, and the last one in the
                    // array wins.
                    addServices.put(addService.getAcronym(), addService);

                }

            } catch (JSONException ex) {
                // One unreadable element ends the loop, so the map keeps only the elements read
                // before it.
                Logger.logException("ServiceLevelPreferences", "", ex);
            }

        }
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public JsonModel createEmpty() {
        return null;
    }
}
