/*
 * A response envelope whose payload key maps to a PhoneCountryInfo, beside the status and message
 * inherited from BaseResponse.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Inner.model.PhoneCountryInfo;

public class TripInfoResponse extends BaseResponse {

    @SerializedName("payload")
    @Expose
    private PhoneCountryInfo payload;

    public PhoneCountryInfo getPayload() {
        return payload;
    }
}
