package est.auth.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson request body for a phone number, password and device UID, serialized under the keys
 * phone_number, password and device_uid.
 */
public class LoginRequest {

    // ##########
    // Properties
    // ##########
    @Expose @SerializedName("phone_number") private String  phoneNumber;
    @Expose @SerializedName("password")     private String  password;
    @Expose @SerializedName("device_uid")   private String  deviceUid;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Only the password has a getter; the phone number and device UID can be set from Java but not
     * read back, and reach the JSON only through serialization.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }
}
