/*
 * A Gson-mapped response that pairs a ResultStatus under result with a Taxi list under taxis, and
 * unlike the payload envelopes it does not extend BaseResponse.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Responses.Taxi;

import java.util.ArrayList;

public class TaxisResponse {

    @SerializedName("result")
    @Expose
    private ResultStatus result;

    /**
     * Null when taxis is absent from the JSON.
     */
    @SerializedName("taxis")
    @Expose
    private ArrayList<Taxi> taxis = null;

    public ResultStatus getResult() {
        return result;
    }

    public ArrayList<Taxi> getTaxis() {
        return taxis;
    }
}
