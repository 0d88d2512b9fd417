package est.auth.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson request body that pairs a phone string with an integer language_id; both are set through
 * setters and read only by serialization.
 */
public class LanguageRequest {
    // ##########
    // Properties
    // ##########
    @Expose @SerializedName("phone") private String phone;
    /**
     * A primitive int, so it is serialized as 0 when setLanguageId was never called.
     */
    @Expose @SerializedName("language_id") private int languageId;


    public void setPhone(String phone) {
        this.phone = phone;
    }
    public void setLanguageId(int language_id) {
        this.languageId = language_id;
    }
}
