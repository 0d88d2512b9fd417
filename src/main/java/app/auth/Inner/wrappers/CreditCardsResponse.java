/*
 * A response envelope whose payload key maps to a list of CreditCard objects beside the inherited
 * status and message, with payload null when absent.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Responses.CreditCard;

import java.util.ArrayList;

public class CreditCardsResponse extends BaseResponse {

    @SerializedName("payload")
    @Expose
    private ArrayList<CreditCard> payload;

    public ArrayList<CreditCard> getPayload() {
        return payload;
    }
}
