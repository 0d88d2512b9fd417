package est.auth.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisterRequest {

    // ##########
    // Properties
    // ##########
        @Expose @SerializedName("person_id")      private Long    personId;
        @Expose @SerializedName("email")          private String   email;
        @Expose @SerializedName("phone_number")   private String  phoneNumber;
        @Expose @SerializedName("password")       private String  password;
        private String  description = null;

    /**
     * Takes a boxed Long, so passing null returns personId to its unset state.
     */
    public void setPersonId(Long personId) {
        this.personId = personId;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
