/*
 * A response envelope whose payload key maps to a PersonIdInfo, beside the status and message
 * inherited from BaseResponse.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Inner.model.PersonIdInfo;

public class PaymentResponse extends BaseResponse {

    @SerializedName("payload")
    @Expose
    private PersonIdInfo payload;

    public PersonIdInfo getPayload() {
        return payload;
    }
}
