/*
 * A response envelope whose payload key maps to a TokensHolder, beside the status and message
 * inherited from BaseResponse.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Inner.model.TokensHolder;

public class ProfileResponse extends BaseResponse {

    @SerializedName("payload")
    @Expose
    private TokensHolder payload;

    public TokensHolder getPayload() {
        return payload;
    }
}
