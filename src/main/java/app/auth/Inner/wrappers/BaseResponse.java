/*
 * A Gson-mapped envelope that holds an integer status and a message string, which several response
 * classes extend with a payload.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    /**
     * Stays 0 when the JSON has no status key.
     */
    @SerializedName("status")
    @Expose
    private int status;

    @SerializedName("message")
    @Expose
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
