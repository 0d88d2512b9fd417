/*
 * Gson-mapped request body with one field, written to JSON under the key device_uid and filled
 * only through its setter.
 */
package est.auth.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceUidRequest {

    // ##########
    // Properties
    // ##########
        @Expose @SerializedName("device_uid") private String deviceUid;

    public void setDeviceUid(String deviceUid) {
        this.deviceUid = deviceUid;
    }
}
