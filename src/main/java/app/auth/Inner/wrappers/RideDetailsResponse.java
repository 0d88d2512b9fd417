/*
 * A response envelope whose payload key maps to a PersonInfo, beside the status and message
 * inherited from BaseResponse.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Inner.model.PersonInfo;

public class RideDetailsResponse extends BaseResponse {

    @SerializedName("payload")
    @Expose
    private PersonInfo payload;

    public PersonInfo getPayload() {
        return payload;
    }
}
