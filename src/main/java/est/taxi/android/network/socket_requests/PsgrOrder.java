/*
 * Passenger order model read from a JSON map. onChanged copies the map's keys into typed fields, a
 * pickup address and a destination list, and the getters and status helpers read only those
 * fields. Status codes map to string and drawable resources for display. setStatus writes a new
 * code back into the map so the field and the map agree. The nested Handler only logs the server
 * reply and returns an ArgsBuilder built with 30, without parsing the reply.
 */
package est.taxi.android.network.socket_requests;

import android.content.Context;
import android.os.Bundle;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.R;
import est.taxi.android.json.PdaAddress;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PsgrOrder extends SMapJSON {

    private long id;
    private PdaAddress fromAddress;
    private ArrayList<PdaAddress> addresses;
    private String info;
    private long tariffTime;
    private int status;
    private int tariffType;
    private int carClass;
    private long offerId;
    private long taxiId;

    private float sum;
    private float cost;
    private float distance;
    private String carColor;
    private String carNumber;
    private String carName;
    private String driverPhone;

    /**
     * Loads a null string as the initial content; while the map is empty, onChanged leaves every
     * field at its Java default, and getAddresses then returns an empty list.
     */
    public PsgrOrder() {
        loadFromString(null);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrOrder();
    }

    @Override
    protected void onChanged() {
        if (isEmpty()) {
            return;
        }
        id = getLong("id", -1);

        // The pickup is parsed into a temporary object and assigned only when non-empty, so an
        // update without a usable "af" object keeps the earlier fromAddress.
        PdaAddress fa = new PdaAddress();
        fa.setJson((JSONObject) getObject("af"));
        if (!fa.isEmpty()) {
            fromAddress = fa;
        }
        // The destination list is replaced on every change; entries of "at" that fail to parse are
        // logged and skipped, so the list can be shorter than the array.
        addresses = new ArrayList<>();
        JSONArray array;
        synchronized (addresses) {
            array = getJsonArray("at");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    PdaAddress pa = new PdaAddress();
                    try {
                        pa.setJson(array.getJSONObject(i));
                        addresses.add(pa);
                    } catch (JSONException e) {
                        Logger.logExceptionDetails("PsgrOrder","",e);
                    }
                }
            }
        }
        info = optString("i");
        tariffTime = optLong("tt");
        // A missing status reads as 0, which neither status mapping lists, so it shows the
        // canceled label and the finish icon.
        status = getInt("s", 0);
        tariffType = getInt("ttp", 0);
        carClass = getInt("icl", 0);

        // cost, sum and distance are overwritten only when their keys are present; a missing key
        // keeps the previous value, or 0 before the first read.
        Float cts = optFloat("cts");
        if (cts != null) {
            cost = cts;
        }
        offerId = getLong("of", 0);
        taxiId = getLong("tid", 0);
        Float msum = optFloat("msum");
        if (msum != null) {
            sum = msum;
        }
        carColor = optString("car-color");
        carNumber = optString("car-number");
        carName = optString("car-name");
        driverPhone = optString("driver-phone");

        Float distanceValue = optFloat("distance");
        if (distanceValue != null) {
            distance = distanceValue;
        }

    }


    /**
     * Picks the label resource for the status; 99, 15 and any unlisted code, including 0, fall
     * through to the canceled label. Example: status 6 gives the driver-defined label, the same as
     * 2.
     */
    public int getStatusTextRes() {
        switch (status) {
            case 100:
                return R.string.order_status_order_is_closed;
            case 1:
            case 11:
            case 12:
            case 13:
            case 14:
                return R.string.order_status_searching_car;
            case 2:
            case 6:
                return R.string.order_status_driver_defined;
            case 3:
                return R.string.order_status_car_is_here;
            case 4:
                return R.string.order_status_car_is_going;
            case 7:
                return R.string.order_status_car_is_waiting;
            case 8:
                return R.string.order_status_order_in_progress;
            case 99:
            case 15:
            default:
                return R.string.order_status_order_is_canceled;
        }
    }

    /**
     * Icons group codes more coarsely than labels: 3 and 7 share the arrive icon, and 99, 100 and
     * every unlisted code get the finish icon. Example: status 15 shows the canceled label but the
     * finish icon.
     */
    public int getStatusIconRes() {
        switch (status) {
            case 100:
            case 99:
                return R.drawable.ic_order_status_finish;
            case 1:
            case 11:
            case 12:
            case 13:
            case 14:
                return R.drawable.ic_order_status_search;
            case 2:
            case 6:
                return R.drawable.ic_order_status_selected;
            case 3:
            case 7:
                return R.drawable.ic_order_status_arrive;
            case 4:
                return R.drawable.ic_order_status_run;
            case 8:
                return R.drawable.ic_order_status_work;

        }
        return R.drawable.ic_order_status_finish;
    }

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public long getTariffTime() {
        return tariffTime;
    }

    // closed (100) or canceled (99)
    public boolean isFinished() {
        return status == 100 || status == 99;
    }

    // still searching for a car: the wait timer runs (statuses 1, 11-14)
    public boolean isSearching() {
        return status == 1 || (status >= 11 && status <= 14);
    }

    public PdaAddress getFromAddress() {
        return fromAddress;
    }

    /**
     * Returns a copy taken under the list's lock, so callers may iterate or modify it without
     * touching the order's own list; the list is created first if onChanged never got past its
     * empty check.
     */
    public ArrayList<PdaAddress> getAddresses() {
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        synchronized (addresses) {
            return new ArrayList<>(addresses);
        }
    }

    /**
     * Joins non-null titles with ", ", adding the separator only once something non-blank is
     * already written. Example: titles "Main St", null, "Park" give "Main St, Park".
     */
    public String getAddressesText() {
        StringBuilder res = new StringBuilder();
        ArrayList<PdaAddress> addresses = getAddresses();
        for (PdaAddress address : addresses) {
            if (address.getTitle() != null) {
                if (res.toString().trim().length() > 0) {
                    res.append(", ");
                }
                res.append(address.getTitle());
            }
        }
        return res.toString();
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getCarName() {
        return carName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getCarColor() {
        return carColor;
    }

    @Override
    public String getName() {
        return "psgr-order";
    }

    /**
     * Writes the code to both the field and the "s" key, so a later serialization of the map
     * carries the same status the helpers report.
     */
    public void setStatus(int status) {
        this.status = status;
        putValue("s", status);
    }

    public float getSum() {
        return sum;
    }

    public float getCost() {
        return cost;
    }

    public float getDistance() {
        return distance;
    }

    public String getTariffTimeText(long secondFactor) {
        if (tariffTime == 0) {
            return "";
        }
        return null;
    }

    public static class Handler extends BaseResponseHandler {
        @Override
        protected ArgsBuilder buildResult(Context context, String result, Bundle extras) {
            Logger.debug("PsgrOrderCommandHandler", "handleResponse -" + result);
            return new ArgsBuilder(30);
        }
    }
}
