package est.auth.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson request body that sends a phone string and a code string under the keys phone and code,
 * both set only through setters.
 */
public class VerifyCodeRequest {
    // ##########
    // Properties
    // ##########
    @Expose @SerializedName("phone") private String phone;
    @Expose @SerializedName("code")  private String code;


    public void setPhone(String phone) {
        this.phone = phone;
    }
    public void setCode(String code) {
        this.code = code;
    }
}
