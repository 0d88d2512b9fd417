/*
 * A Gson-mapped holder for the single string under the form_url JSON key.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FormUrlPayload {

    @SerializedName("form_url")
    @Expose
    private String formUrl;

    public String getFormUrl() {
        return formUrl;
    }
}
