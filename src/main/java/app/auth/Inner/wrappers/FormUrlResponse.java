/*
 * A response envelope whose payload key holds a FormUrlPayload next to the inherited status and
 * message.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FormUrlResponse extends BaseResponse {

    @SerializedName("payload")
    @Expose
    private FormUrlPayload payload;

    public FormUrlPayload getPayload() {
        return payload;
    }
}
