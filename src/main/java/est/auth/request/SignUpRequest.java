package est.auth.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson request body for sign-up with email, phone number, password and an optional country_id.
 */
public class SignUpRequest {

    // ##########
    // Properties
    // ##########
    @Expose @SerializedName("email")        private String email;
    @Expose @SerializedName("phone_number") private String phoneNumber;
    @Expose @SerializedName("password")     private String password;
    /**
     * Boxed and null at first; default Gson settings skip null fields, so country_id is absent
     * from the JSON until setCountryId runs.
     */
    @Expose @SerializedName("country_id")      private Long countryId = null;

    public void setEmail(String email) {
        this.email = email;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The primitive parameter is boxed on assignment, so this setter cannot set the field back to
     * null.
     */
    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }
}
