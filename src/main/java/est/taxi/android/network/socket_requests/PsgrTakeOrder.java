/*
 * Builds the passenger's new-order request. Setters and callers fill typed fields, a pickup
 * address and a destination list, but these reach the JSON map only when fillRequest copies them
 * under short keys, skipping blank or non-positive values. Contract and service-level ids bypass
 * the fields and live only in the map, where setServiceLevel, setContractId and
 * resolveServiceLevel keep at most one of "contr-id" and "id-of-sl". Extra-service counts are kept
 * per acronym, except the additional-address count, which is derived from the destination list.
 * The Handler maps the reply to result code 35 and, on success, logs the order to analytics.
 */
package est.taxi.android.network.socket_requests;

import android.content.Context;
import android.os.Bundle;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.AddService;
import est.taxi.android.json.PsgrAddr;
import est.taxi.android.json.PsgrOrderAddress;
import est.taxi.android.json.PsgrPosition;
import est.taxi.android.json.PsgrServiceLevel;
import est.taxi.android.json.responses.CmdResultBasedResponse;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;
import est.taxi.android.utils.PreferencesUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PsgrTakeOrder extends SMapJSON {

    private int fromType;
    private long fromId;
    private String fromText;
    private String fromBuilding;
    private String fromEntrance;
    private String fromFloor;
    private String fromInfo;

    private int toType;
    private long toId;
    private String toText;
    private String toBuilding;
    private String comment;
    private String orderTimeText;

    private long orderTime;
    private int timeZoneOffset;
    /**
     * A value of -1, or any non-positive mask or cost id, means none; fillRequest omits both, and
     * it omits carClassId only while that is null.
     */
    private long carClassMask = -1;
    private ArrayList<PsgrOrderAddress> extraAddresses;
    private PsgrAddr fromAddress;
    private long costId = -1;
    private double usedBonuses = 0;
    private Long carClassId = null;

    /**
     * Whether the pickup came from location detection; stays true until setFromAddress says
     * otherwise.
     */
    private boolean fromAutoDetected = true;

    /**
     * Requested count per extra-service acronym; zero counts are kept here but skipped when the
     * request is built.
     */
    HashMap<String, Integer> services = new HashMap<>();

    /**
     * Destination slots in order: index 0 is the main destination and later slots go out as extra
     * addresses. Slots may be empty placeholders.
     */
    private ArrayList<PsgrAddr> toAddresses;

    /**
     * Starts with one empty destination slot, so index 0 exists for setToAddress and getToAddress
     * from the start.
     */
    public PsgrTakeOrder() {
        super();
        toAddresses = new ArrayList<>();
        toAddresses.add(new PsgrAddr());
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrTakeOrder();
    }

    @Override
    protected void onChanged() {
        super.onChanged();
        if (isEmpty()) {
            return;
        }
        // Reads back the flat request keys, with -1 for missing numbers; fromAddress and
        // toAddresses are not rebuilt from the map.
        fromType = getInt("fa-t", -1);
        fromId = getLong("fa-id", -1);
        fromText = optString("fa-str");
        fromBuilding = optString("fa-bld");
        fromFloor = optString("fa-flt");
        fromEntrance = optString("fa-p");
        fromInfo = optString("fa-info");

        toType = getInt("ta-t", -1);
        toId = getLong("ta-id", -1);
        toText = optString("ta-str");
        toBuilding = optString("ta-bld");
        comment = optString("p-rpl");
        orderTimeText = optString("otime");
        carClassMask = getLong("car-class-mask", -1);
        costId = getLong("cost-id", -1);
        usedBonuses = getDouble("used-bonuses", 0d);
        // The car-class id becomes -1, not null, when the key is missing.
        carClassId = getLong("car-class-id", -1);

        // The list is reused and cleared, then refilled from "o-a"; array items that fail to parse
        // are logged and dropped.
        if (extraAddresses == null) {
            extraAddresses = new ArrayList<>();
        }
        extraAddresses.clear();
        JSONArray additionals = getJsonArray("o-a");
        if (additionals != null && additionals.length() > 0) {
            for (int i = 0; i < additionals.length(); i++) {
                PsgrOrderAddress popa = new PsgrOrderAddress();
                try {
                    popa.setJson(additionals.getJSONObject(i));
                    extraAddresses.add(popa);
                } catch (JSONException e) {
                    Logger.logExceptionDetails("PsgrTakeOrder","",e);
                }
            }
        }
    }

    public void fillRequest() {
        // Pickup keys are written only for a non-empty pickup: its type always goes out, while the
        // id must be positive and each text part non-blank.
        if (fromAddress != null && !fromAddress.isEmpty()) {
            putValue("fa-t", fromAddress.getType());
            if (fromAddress.getId() > 0) {
                putValue("fa-id", fromAddress.getId());
            }
            if (fromAddress.getStreet() != null && fromAddress.getStreet().trim().length() > 0) {
                putValue("fa-str", fromAddress.getStreet());
            }
            if (fromAddress.getHouse() != null && fromAddress.getHouse().trim().length() > 0) {
                putValue("fa-bld", fromAddress.getHouse());
            }
            if (fromAddress.getFlat() != null && fromAddress.getFlat().trim().length() > 0) {
                putValue("fa-flt", fromAddress.getFlat());
            }
            if (fromAddress.getPorch() != null && fromAddress.getPorch().trim().length() > 0) {
                putValue("fa-p", fromAddress.getPorch());
            }
            if (fromAddress.getInfo() != null && fromAddress.getInfo().trim().length() > 0) {
                putValue("fa-info", fromAddress.getInfo());
            }
        }
        // Destination 0 fills the "ta-" keys. The remaining slots go into the "o-a" array, which
        // is built only when slot 1 is non-empty and then holds every non-empty slot from 1 on.
        // Example: slots [A, B, empty, C] send A under "ta-" keys and [B, C] as "o-a".
        if (toAddresses != null && toAddresses.size() > 0) {
            PsgrAddr to = toAddresses.get(0);
            putValue("ta-t", to.getType());
            if (to.getId() > 0) {
                putValue("ta-id", to.getId());
            }
            if (to.getStreet() != null && to.getStreet().trim().length() > 0) {
                putValue("ta-str", to.getStreet());
            }
            if (to.getHouse() != null && to.getHouse().trim().length() > 0) {
                putValue("ta-bld", to.getHouse());
            }

            if (toAddresses.size() > 1 && !toAddresses.get(1).isEmpty()) {
                JSONArray oas = new JSONArray();
                for (int i = 1; i < toAddresses.size(); i++) {
                    PsgrAddr oa = toAddresses.get(i);
                    if (!oa.isEmpty()) {
                        oas.put(oa.toOrderAddress().getJson());
                    }
                }
                putValue("o-a", oas);
            }
        }
        if (getComment() != null && getComment().trim().length() > 0) {
            putValue("p-rpl", getComment());
        }
        if (orderTimeText != null && orderTimeText.trim().length() > 0) {
            putValue("otime", orderTimeText);
        }
        // The contract id is read from the map and written back, so it is sent only when positive.
        if (getContractId() > 0) {
            putValue("contr-id", getContractId());
        }
        if (getCarClassMask() > 0) {
            putValue("car-class-mask", carClassMask);
        }
        if (getCostId() > 0) {
            putValue("cost-id", getCostId());
        }
        if (getUsedBonuses() > 0) {
            putValue("used-bonuses", usedBonuses);
        }
        if (carClassId != null) {
            putValue("car-class-id", carClassId);
        }
        // Adds one object per acronym with a non-zero count, and getServiceCounts already includes
        // the derived additional-address count. Example: stored {"X"=2, "Y"=0} with three
        // destination slots sends X with 2 and SERVICE_ADDITIONAL_ADDRESS with 2.
        HashMap<String, Integer> addServices = getServiceCounts();
        if (addServices != null && addServices.size() > 0) {
            JSONArray jsons = new JSONArray();

            for (String acronym : addServices.keySet()) {
                int count = getServiceCount(acronym);
                if (count == 0) {
                    continue;
                }
                JSONObject item = new JSONObject();
                try {
                    item.put("add-service-acronym", acronym);
                    item.put("nmbr", count);
                    jsons.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            putValue("add-services", jsons);
        }
    }

    public void setFromAddress(PsgrAddr fromAddress, boolean autoDetected) {
        this.fromAddress = fromAddress;
        this.fromAutoDetected = autoDetected;
    }

    /**
     * Replaces the slot at index. An out-of-range index is logged and leaves the list unchanged,
     * because remove throws before add runs; it cannot append, so call addToAddress first.
     */
    public void setToAddress(PsgrAddr address, int index) {
        try {
            toAddresses.remove(index);
            toAddresses.add(index, address);
        } catch (IndexOutOfBoundsException e) {
            Logger.logExceptionDetails("PsgrTakeOrder","",e);
        }
    }

    /**
     * Appends an empty slot, which also raises the derived additional-address count by one.
     */
    public void addToAddress() {
        toAddresses.add(new PsgrAddr());
    }

    public void removeToAddress(int index) {
        try {
            toAddresses.remove(index);
        } catch (IndexOutOfBoundsException e) {
            Logger.logExceptionDetails("PsgrTakeOrder","",e);
        }
    }


    public PsgrAddr getFromAddress() {
        return fromAddress;
    }

    public boolean isFromAutoDetected() {
        return fromAutoDetected;
    }

    public String getComment() {
        return comment;
    }

    public long getContractId() {
        return getLong("contr-id", 0);
    }

    public long getCarClassMask() {
        return carClassMask;
    }

    public long getCostId() {
        return costId;
    }

    /**
     * Returns null instead of throwing for an index outside the list.
     */
    public PsgrAddr getToAddress(int index) {
        try {
            return toAddresses.get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }


    /**
     * Stores the absolute value as the contract id and drops the service level id.
     */
    public void setContractId(long contractId) {
        put("contr-id", contractId < 0 ? -contractId : contractId);
        remove("id-of-sl");
    }

    public double getUsedBonuses() {
        return usedBonuses;
    }

    public void setUsedBonuses(double usedBonuses) {
        this.usedBonuses = usedBonuses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCarClassMask(long carClassMask) {
        this.carClassMask = carClassMask;
    }

    /**
     * orderTimeText is recomputed only here, and the offset is in milliseconds as forOffsetMillis
     * takes it. Example: an offset of 10800000 renders an instant at 12:00 UTC as 15:00.
     */
    public void setOrderTime(long timeInMillis, int timeZoneOffset) {
        orderTime = timeInMillis;
        this.timeZoneOffset = timeZoneOffset;
        orderTimeText = formatOrderTime();
    }

    /**
     * Display form with the month name, rendered in the stored fixed offset; returns "" while
     * orderTime is 0, even if onChanged has filled orderTimeText.
     */
    public String getOrderTimeText() {
        if (orderTime == 0) {
            return "";
        }
        String pattern = "dd MMMM, HH:mm";
        DateTimeFormatter formatter = DateTimeFormat
                .forPattern(pattern)
                .withZone(DateTimeZone.forOffsetMillis(timeZoneOffset));
        return formatter.print(orderTime);
    }

    /**
     * Produces the text sent as "otime"; an orderTime of 0 means no scheduled time and gives "",
     * which fillRequest then omits.
     */
    private String formatOrderTime() {
        if (orderTime == 0) {
            return "";
        }
        String pattern = "yyyy-MM-dd HH:mm";
        DateTimeFormatter formatter = DateTimeFormat
                .forPattern(pattern)
                .withZone(DateTimeZone.forOffsetMillis(timeZoneOffset));
        return formatter.print(orderTime);
    }

    public long getOrderTime() {
        return orderTime;
    }

    public void setCostId(long costId) {
        this.costId = costId;
    }


    /**
     * Returns the live list, so a caller's changes affect the request and the derived service
     * count.
     */
    public ArrayList<PsgrAddr> getToAddresses() {
        return toAddresses;
    }

    /**
     * Builds map positions: nothing without a non-empty pickup that has coordinates, then one
     * position per destination with coordinates, skipping empty slots without them. Any non-empty
     * slot lacking coordinates empties the whole result. Example: a pickup plus [located A, empty,
     * located B] gives three positions.
     */
    public ArrayList<PsgrPosition> getPositions() {
        ArrayList<PsgrPosition> result = new ArrayList<>();

        if (fromAddress == null || !fromAddress.hasCoordinates() || fromAddress.isEmpty()) {
            return result;
        }
        PsgrPosition from = new PsgrPosition();
        from.setLocation(fromAddress.getLocation());
        result.add(from);

        if (toAddresses == null || toAddresses.size() <= 0) {
            return result;
        }

        for (PsgrAddr to : toAddresses) {
            if (to.hasCoordinates()) {
                PsgrPosition toPos = new PsgrPosition();
                toPos.setLocation(to.getLocation());
                result.add(toPos);
            } else if (!to.isEmpty()) {
                return new ArrayList<>();
            }

        }

        return result;
    }

    /**
     * Positive ids go to "id-of-sl", and others are stored negated as "contr-id", so -7 becomes
     * contr-id 7. The id is saved as the default, the service counts are reset, and each required
     * service of the level starts at 1.
     */
    public void setServiceLevel(PsgrServiceLevel serviceLevel) {
        long id = serviceLevel.getId();

        if (id > 0) {
            put("id-of-sl", id);
            remove("contr-id");
        } else {
            put("contr-id", -id);
            remove("id-of-sl");
        }

        new PreferencesUtils().setDefaultServiceLevel(id); // Save to prefs

        services.clear();

        if (serviceLevel.getAddServiceList() != null) {
            for (AddService service : serviceLevel.getAddServiceList()) {
                if (service.required == 1) {
                    setServiceCount(service.acronym, 1);
                }
            }
        }
    }

    /**
     * Tries "id-of-sl", then the negated "contr-id" (contr-id 7 gives -7, the signed id
     * setServiceLevel took), then the saved default, then the config's active level. A default is
     * applied through setServiceLevel and returned only if the config has a level with that id;
     * otherwise 0 is returned.
     */
    public long resolveServiceLevel() {
        long serviceLevelId = getLong("id-of-sl", 0);

        if (serviceLevelId == 0) {
            serviceLevelId = -getLong("contr-id", 0);
        }

        if (serviceLevelId == 0) {
            long defaultId = new PreferencesUtils().getDefaultServiceLevel();

            if (defaultId == 0) {
                defaultId = App.instance.config.getActiveServiceLevelId();
            }

            PsgrServiceLevel serviceLevel = (PsgrServiceLevel) App.instance.config.getServiceLevels().get(defaultId);

            if (serviceLevel != null) {
                setServiceLevel(serviceLevel);
                return defaultId;
            }
        }

        return serviceLevelId;
    }

    @Override
    public String getName() {
        return "psgr-take-order";
    }

    public void setCarClassId(Long carClassId) {
        this.carClassId = carClassId;
    }

    /**
     * Lists the pickup first, then every non-empty destination; fromAddress must be set before
     * calling.
     */
    public JSONArray getAddressesJson() {
        JSONArray array = new JSONArray();
        array.put(fromAddress.toOrderAddress().getJson());
        for (int i = 0; i < toAddresses.size(); i++) {
            PsgrAddr dest = toAddresses.get(i);
            if (!dest.isEmpty()) {
                array.put(dest.toOrderAddress().getJson());
            }
        }
        return array;
    }

    /**
     * The additional-address count is derived as slots minus one, counting empty slots too, so
     * three slots give 2. Other acronyms return their stored count or 0.
     */
    public int getServiceCount(String acronym) {
        if (acronym.equals("SERVICE_ADDITIONAL_ADDRESS")) {
            if (toAddresses == null || toAddresses.size() == 0) {
                return 0;
            }
            return toAddresses.size() - 1;
        } else {
            Integer count = services.get(acronym);
            return count != null ? count : 0;
        }
    }

    /**
     * The derived additional-address acronym is ignored so that its count cannot drift from the
     * destination list.
     */
    public void setServiceCount(String acronym, int count) {
        if (acronym.equals("SERVICE_ADDITIONAL_ADDRESS")) {
            return;
        }
        services.put(acronym, count);
    }

    /**
     * Copies the stored counts into a new map and adds the additional-address entry only when it
     * is positive.
     */
    public HashMap<String, Integer> getServiceCounts() {

        HashMap<String, Integer> addServices = new HashMap<>();
        addServices.putAll(services);

        int dpDestAddrS = getServiceCount("SERVICE_ADDITIONAL_ADDRESS");
        if (dpDestAddrS > 0) {
            addServices.put("SERVICE_ADDITIONAL_ADDRESS", dpDestAddrS);
        }

        return addServices;
    }

    public static class Handler extends BaseResponseHandler implements Serializable {


        @Override
        protected ArgsBuilder buildResult(Context context, String result, Bundle extras) {
            Logger.debug("PsgrTakeOrderRequestHandler", "handleResponse -" + result);
            CmdResultBasedResponse resp = new CmdResultBasedResponse();
            resp.loadFromString(result);
            // An empty reply gets the default network error text.
            if (resp.isEmpty()) {
                return new ArgsBuilder(35, context.getString(R.string.network_error_default));
            }

            if (resp.getCmdResult().getOk() == 1) {
                // The request object is read from the extras under "est.REQUEST_OBJECT"; the
                // logged address count is the destination slots plus the pickup.
                PsgrTakeOrder psgrTakeOrder = (PsgrTakeOrder) extras.getSerializable("est.REQUEST_OBJECT");

                // analytics
                App.instance.getAnalytics().logTakeOrder(psgrTakeOrder.getToAddresses().size() + 1,
                        App.instance.config.getCalcCostResult().getCost(), App.instance.config.getSelectedCurrency().getSign());

                return new ArgsBuilder(35);
            } else {
                return new ArgsBuilder(35, resp.getCmdResult().getErr());
            }
        }


    }

}
