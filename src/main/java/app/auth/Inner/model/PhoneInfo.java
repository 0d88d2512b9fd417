/*
 * Read-only Gson model of one phone entry: number, country id, and default and verified flags.
 * With no setters, a missing JSON key leaves its field at the Java default of null, 0 or false.
 */
package app.auth.Inner.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhoneInfo {

    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;

    @SerializedName("is_default")
    @Expose
    private boolean isDefault;

    @SerializedName("is_verified")
    @Expose
    private boolean isVerified;

    @SerializedName("country_id")
    @Expose
    private long countryId;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public long getCountryId() {
        return countryId;
    }

}
