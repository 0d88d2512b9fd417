/*
 * Service level model in which most getters read the JSON on each call with fallback values. The
 * synchronized onChanged rebuilds a cached list of AddService from the "service-level-elements"
 * array. getAddServiceList returns a copy, so callers cannot change the cached list.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PsgrServiceLevel extends SMapJSON {

    private ArrayList<AddService> addServices = new ArrayList<AddService>();

    public PsgrServiceLevel(String rawData) {
        this.loadFromString(rawData);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrServiceLevel(null);
    }

    @Override
    protected synchronized void onChanged() {
        // Returning before clear means an empty payload keeps the previously built list.
        if (isEmpty()) return;
        try {
            addServices.clear();
            JSONArray jsonArray = (JSONArray)getJsonArray("service-level-elements");

            if (jsonArray != null) {
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    try {
                        AddService addService = new AddService(jsonArray.getJSONObject(i));
                        addServices.add(addService);
                    } catch (JSONException ex) {
                        // A bad element is logged and skipped, and later elements still load.
                        Logger.logException("PsgrServiceLevel", "", ex);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException("PsgrServiceLevel", "", e);
        }
    }

    public String getLevelName() {
        return optStringOr("name", "");
    }

    public long getId() {
        // Uses the office service-level id when it is nonzero and otherwise the negated contractor
        // id. For example, office 0 and contractor 17 give -17, and both missing give 0.
        long officeId = getLong("id-office-service-level", 0);
        return (officeId == 0) ? -getLong("id-contractor", 0) : officeId;
    }

    public float getPrepay() {
        return getFloat("prepay", 0.0f);
    }

    public int getPrepaidDistance() {
        // The float is truncated toward zero, so 2.9 becomes 2.
        return (int) getFloat("prepaid-distance", 0.0f);
    }

    public int getPrepaidTime() {
        return (int) getFloat("prepaid-time", 0.0f);
    }

    public float getCostPerDistanceUnit() {
        return getFloat("cost-per-distance-unit", 0.0f);
    }

    public float getCostPerTimeUnit() {
        return getFloat("cost-per-time-unit", 0.0f);
    }

    public float getCostPerDowntimeUnit() {
        return getFloat("cost-per-downtime-unit", 0.0f);
    }

    public int getCostCalcMode() {
        return getInt("cost-calc-mode", 4);
    }

    public boolean isCashless() {
        // True only for exactly 1; a value of 0 or 2, or a missing key, gives false.
        return getLong("is-cashless", 0) == 1L;
    }

    public boolean isDefault() {
        return getLong("is-default", 0) == 1L;
    }

    public CarClass getCarClass() {
        // Builds a new CarClass around the "car-class" object on every call instead of caching it.
        JSONObject jo = (JSONObject)getObject("car-class");

        CarClass carClass = new CarClass();
        carClass.setJson(jo);

        return carClass;
    }

    public ArrayList<AddService> getAddServiceList() {
        return new ArrayList<AddService>(addServices);
    }

    @Override
    public String getName() {
        return "psgr-service-level";
    }
}
