package est.auth.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson request body with a refcode string and a numeric role_type, each filled by its setter.
 */
public class ReferralRequest {

    // ##########
    // Properties
    // ##########
    @Expose @SerializedName("refcode") private String refcode;
    /**
     * A primitive long, so the key is present in the JSON even when never set, with the value 0.
     */
    @Expose @SerializedName("role_type") private long roleType;

    public void setRefcode(String refcode) {
        this.refcode = refcode;
    }

    public void setRoleType(long roleType) {
        this.roleType = roleType;
    }
}
