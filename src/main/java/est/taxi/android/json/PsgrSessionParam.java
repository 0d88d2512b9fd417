/*
 * Session parameters from the server. onChanged caches the timestamp, zone offset, phone, balance,
 * transfer sums and tariff flag, and derives the offset between the device clock and the server
 * timestamp. recalculateTimeDifference and getElapsedTime work from that offset, and addExtraTime
 * accumulates an adjustment that mergeFrom leaves untouched. onChanged and mergeFrom run under the
 * object's monitor, while transferSums has its own lock so that readers get a consistent copy.
 */
package est.taxi.android.json;

import com.google.gson.Gson;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PsgrSessionParam extends SMapJSON {

    private long timestamp;
    private long timeZoneOffset;
    private String phoneNumber;

    private long storedTimeDiff;
    private long timeDifference;

    private float balanceValue;
    private final ArrayList<Double> transferSums = new ArrayList<>();
    private int doubleTariff = 0;
    private long extraTimeMillis;
    private long carClassDefault;


    public PsgrSessionParam(String rawData) {
        super();

        synchronized (this) {
            loadFromString(rawData);
        }

        extraTimeMillis = 0L;
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrSessionParam(null);
    }

    @Override
    protected void onChanged() {

        synchronized (this) {

            if (isEmpty()) return;
            timestamp = getLong("dt", 0);
            timeZoneOffset = getLong("tzo", 0);

            // A stored "time-diff" wins. Otherwise the offset is computed once from "dt" and
            // written back, so later refreshes reuse it instead of drifting with the clock: now
            // 1,000,500 and dt 1,000,000 store 500. With neither key nor a nonzero dt, both
            // offsets keep their previous values.
            if (optLong("time-diff") != null) {
                storedTimeDiff = getLong("time-diff", 0);
                timeDifference = storedTimeDiff;
            } else if (timestamp != 0) {
                storedTimeDiff = System.currentTimeMillis()-timestamp;
                timeDifference = storedTimeDiff;
                putValue("time-diff", storedTimeDiff);
            }

            phoneNumber = optString("phone-number");
            balanceValue = getFloat("balance-value", 0);

            synchronized (transferSums) {
                transferSums.clear();
                JSONArray jsonArray = (JSONArray) getJsonArray("transfer-sums");

                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            transferSums.add(jsonArray.getDouble(i));
                        } catch (JSONException e) {
                            // A non-numeric entry is logged and skipped.
                            Logger.logException("PsgrSessionParam", "", e);
                        }
                    }
                }
            }

            carClassDefault = getLong("car-class-default", 0);
            doubleTariff = getInt("double-tariff", 0);
        }
    }

    @Override
    public void mergeFrom(JsonModel jsonModel) {

        synchronized (this) {

            // Dropping "time-diff" makes the offset be recomputed from the incoming "dt". Both
            // cached offsets are zeroed for the case where the new data brings neither key.
            remove("time-diff");
            try {
                // org.json throws JSONException when the incoming JSON has no "balance-update"
                // array, so the empty catch just means nothing local is removed.
                if (jsonModel.getJson().getJSONArray("balance-update") != null) {
                    remove("balance-update");
                }
            } catch (JSONException e) {

            }

            storedTimeDiff = 0;
            timeDifference = 0;

            super.mergeFrom(jsonModel);
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Parses "balance-update" into PsgrAccount objects with Gson on every call. A missing or empty
     * array gives an empty list, and bad elements are printed and skipped.
     */
    public ArrayList<PsgrAccount> getBalanceUpdates() {

        ArrayList<PsgrAccount> balanceUpdates = new ArrayList<>();

        Gson gson = new Gson();

        JSONArray jsonArray = (JSONArray) getJsonArray("balance-update");
        if(jsonArray != null && jsonArray.length() > 0){
            for(int i = 0; i < jsonArray.length(); i++){
                try {
                    PsgrAccount account = gson.fromJson(jsonArray.getJSONObject(i).toString(), PsgrAccount.class);
                    if(account != null)
                        balanceUpdates.add(account);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return balanceUpdates;
    }

    public ArrayList<Double> getTransferSums() {
        synchronized (transferSums) {
            return new ArrayList<>(transferSums);
        }
    }

    public long getTimeDifference() {
        return timeDifference;
    }

    public long getElapsedTime() {
        // With an offset computed from dt, this is dt plus the time passed since then. For
        // example, dt 1,000,000 and offset 500 read at now 1,002,000 give 1,001,500.
        return System.currentTimeMillis() - timeDifference;
    }

    public void recalculateTimeDifference() {

        long serverTime = System.currentTimeMillis();

        Logger.debug("PsgrSessionParam", "reCalculateTimeDifference: time left = " + extraTimeMillis);
        // For example, now 2,000, timestamp 1,000, stored offset 300 and extra 50 give 1,350.
        timeDifference = serverTime - timestamp + storedTimeDiff + extraTimeMillis;
    }

    public void addExtraTime(long extraTime) {
        this.extraTimeMillis += extraTime;
    }

    public long getExtraTime() {
        return extraTimeMillis;
    }

    public int getDoubleTariff() {
        return doubleTariff;
    }

    // no server time zone ("tzo") given: times are shown in the device's zone
    public boolean isLocalTime() {
        return isEmpty() || optLong("tzo") == null;
    }

    public boolean isTariff20() {
        return getInt("tariff-2-0", 0) == 1;
    }

    @Override
    public String getName() {
        return "psgr-session-param";
    }
}
