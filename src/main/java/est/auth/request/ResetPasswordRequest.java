package est.auth.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson request body for a password reset: person_id, phone, code and new_password, each written by
 * its own setter.
 */
public class ResetPasswordRequest {
    // ##########
    // Properties
    // ##########
    @Expose @SerializedName("person_id")        private Long    personId;
    @Expose @SerializedName("phone")        private String  phone;
    @Expose @SerializedName("code")         private String  code;
    @Expose @SerializedName("new_password") private String  newPassword;


    /**
     * The primitive long parameter is boxed into the Long field, so once this is called personId
     * cannot be set back to null through it.
     */
    public void setPersonId(long personId) {
        this.personId = personId;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
