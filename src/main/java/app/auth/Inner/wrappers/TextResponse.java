/*
 * A response envelope whose payload is a plain string, next to the inherited status and message.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TextResponse extends BaseResponse {

    @SerializedName("payload")
    @Expose
    private String payload;

    public String getPayload() {
        return payload;
    }
}
