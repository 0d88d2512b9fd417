package est.auth.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson request body that pairs a phone string with a numeric country_id.
 */
public class PhoneCountryRequest {

    // ##########
    // Properties
    // ##########
        @Expose @SerializedName("phone")   private String phone;
        /**
         * A primitive long defaults to 0, so an unset country is sent as 0 rather than left out.
         */
        @Expose @SerializedName("country_id") private long countryId;

    public void setPhone(String phone) {
        this.phone = phone;
    }
    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }


}
