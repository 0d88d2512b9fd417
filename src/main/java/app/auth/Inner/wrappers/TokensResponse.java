/*
 * A response envelope whose payload key maps to a Tokens object, beside the inherited status and
 * message.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Inner.model.Tokens;

public class TokensResponse extends BaseResponse {

    @SerializedName("payload")
    @Expose
    private Tokens payload;

    public Tokens getPayload() {
        return payload;
    }
}
