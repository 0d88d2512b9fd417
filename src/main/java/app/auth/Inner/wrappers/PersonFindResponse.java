/*
 * A response envelope whose payload key maps to a PersonFind, beside the status and message
 * inherited from BaseResponse.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Responses.PersonFind;

public class PersonFindResponse extends BaseResponse {

    @SerializedName("payload")
    @Expose
    private PersonFind payload;

    public PersonFind getPayload() {
        return payload;
    }
}
