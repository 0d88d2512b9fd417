package est.auth.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson request body holding a single string under the key refresh_token, which can be read and
 * written through its getter and setter.
 */
public class RefreshTokenRequest {
    // ##########
    // Properties
    // ##########
    @Expose @SerializedName("refresh_token") private String refreshToken;

    // =============
    // Get & Set
    // =============
    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
