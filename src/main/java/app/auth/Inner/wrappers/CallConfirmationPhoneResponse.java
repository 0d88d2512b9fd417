/*
 * Adds a CallConfirmationPhone, read from the JSON payload key, to the inherited status and
 * message.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Inner.model.CallConfirmationPhone;

public class CallConfirmationPhoneResponse extends BaseResponse {

    @SerializedName("payload")
    @Expose
    private CallConfirmationPhone payload;

    public CallConfirmationPhone getPayload() {
        return payload;
    }
}
