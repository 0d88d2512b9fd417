/*
 * Read-only Gson model pairing a phone number with a numeric country id; values come only from
 * JSON, and countryId is 0 when its key is missing.
 */
package app.auth.Inner.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhoneCountryInfo {

    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;

    @SerializedName("country_id")
    @Expose
    private long countryId;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getCountryId() {
        return countryId;
    }
}
