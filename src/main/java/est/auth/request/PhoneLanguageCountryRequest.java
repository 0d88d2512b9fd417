package est.auth.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson request body carrying a phone string, an integer language and a long country_id. Unlike
 * LanguageRequest, the language key here is plain "language" rather than language_id.
 */
public class PhoneLanguageCountryRequest {
    // ##########
    // Properties
    // ##########
    @Expose @SerializedName("phone")      private String  phone;
    /**
     * The int field here and the long field below cannot be null, so any value left unset is
     * serialized as 0.
     */
    @Expose @SerializedName("language")   private int     language;
    @Expose @SerializedName("country_id") private long countryId;

    public void setPhone(String phone) {
        this.phone = phone;
    }
    public void setLanguage(int language) {
        this.language = language;
    }
    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }

}
