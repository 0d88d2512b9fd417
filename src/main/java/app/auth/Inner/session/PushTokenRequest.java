/*
 * Gson request body for push token registration: each field is marked @Expose and serialized under
 * the name push_token, refresh_token or app_type, and is set only through its setter.
 */
package app.auth.Inner.session;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushTokenRequest {
    @Expose
    @SerializedName("push_token")
    private String pushToken;
    @Expose
    @SerializedName("refresh_token")
    private String refreshToken;
    @Expose
    @SerializedName("app_type")
    private String appType;

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
