/*
 * Read-only Gson model of one email entry with default and verified flags; with no setters, a
 * missing JSON key leaves its field null or false.
 */
package app.auth.Inner.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmailInfo {

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("is_default")
    @Expose
    private boolean isDefault;

    @SerializedName("is_verified")
    @Expose
    private boolean isVerified;

    public String getEmail() {
        return email;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isVerified() {
        return isVerified;
    }
}
