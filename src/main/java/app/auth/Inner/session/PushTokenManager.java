package app.auth.Inner.session;

import android.content.Context;
import android.content.SharedPreferences;

import app.auth.Inner.callbacks.RideCallback;
import app.auth.Inner.model.APIError;
import est.auth.callback.EmptyCallback;

/**
 * Keeps the last push and refresh token pair the backend accepted and registers again only when a
 * current token is non-null and differs from that pair.
 */
class PushTokenManager {
    /*
     * class is used to manage push token: check if it need to be send to back and maintain state of last send registered token.
     * */

    private SharedPreferences preferences;
    private String refreshToken = null;
    private String pushToken = null;
    private String lastSentPushToken = null;
    private String lastSentRefreshToken = null;
    private EmptyCallback listener;
    private AuthSession session;

    public PushTokenManager(AuthSession session, Context context) {
        this.session = session;
        preferences = context.getSharedPreferences("pushTokenManagerPrefs", Context.MODE_PRIVATE);
        loadSavedTokens();
    }

    public void setTokenListener(EmptyCallback listener) {
        this.listener = listener;
    }

    //setter for pushToken, registers the tokens when they changed
    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
        // A null token never triggers a send, because needsUpdate ignores a null current value.
        // Clearing a token is therefore not reported to the backend.
        if (isReadyToSend() && needsUpdate()) {
            registerToken();
        }
    }

    //setter for refreshToken, registers the tokens when they changed
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        if (isReadyToSend() && needsUpdate()) {
            registerToken();
        }
    }

    //checks for changed tokens, called from push token and refresh token setter methods
    private boolean needsUpdate() {
        boolean needsUpdate = false;
        // Each token is checked on its own, and a change in either one is enough. Example: the
        // last sent pair is (P1, R1) and the current pair is (P1, R2), so this returns true.
        if (lastSentPushToken == null && pushToken != null) {
            needsUpdate = true;
        } else if (lastSentPushToken != null && pushToken != null && !lastSentPushToken.equals(pushToken)) {
            needsUpdate = true;
        }
        if (lastSentRefreshToken == null && refreshToken != null) {
            needsUpdate = true;
        } else if (lastSentRefreshToken != null && refreshToken != null && !lastSentRefreshToken.equals(refreshToken)) {
            needsUpdate = true;
        }
        return needsUpdate;
    }

    //checks that both a push token and a refresh token are known, either current or last sent
    private boolean isReadyToSend() {
        // A side counts as known if either its current or its last sent value is non-null. After a
        // restart with saved tokens, a new value for just one token is enough to send.
        return (!(lastSentPushToken == null && pushToken == null)) && (!(lastSentRefreshToken == null && refreshToken == null));
    }

    //loads tokens state from sharedPreferences on every start of token manager
    private void loadSavedTokens() {
        lastSentPushToken = preferences.getString("lastSendPushToken", null);
        lastSentRefreshToken = preferences.getString("lastSendRefreshToken", null);
        // Seeding the current tokens from the saved ones means a new instance sends nothing until
        // a setter passes a value different from what was last accepted.
        pushToken = lastSentPushToken;
        refreshToken = lastSentRefreshToken;
    }

    //stores the state of last registered tokens in memory and sharedPreferences
    private void saveSentTokens() {
        // The sent state is updated only here, on success. After a failed registration the last
        // sent pair stays unchanged, so the next setter call sends again, even with the same
        // value.
        lastSentRefreshToken = refreshToken;
        lastSentPushToken = pushToken;
        // commit() writes synchronously, so the saved pair is on disk before this method returns.
        preferences.edit().putString("lastSendPushToken", lastSentPushToken)
                .putString("lastSendRefreshToken", lastSentRefreshToken).commit();
    }

    //registers token creates token register object and calls backend API
    private void registerToken() {
        PushTokenRequest pushTokenRequest = new PushTokenRequest();
        pushTokenRequest.setPushToken(pushToken);
        pushTokenRequest.setRefreshToken(refreshToken);
        session.registerPushToken(pushTokenRequest, new RideCallback() {
            @Override
            public void onComplete() {
                System.out.println("onPushTokenRegisterSuccess + pu");
                saveSentTokens();
            }

            @Override
            public void onError(APIError error) {
                System.out.println("onPushTokenRegisterFailure");
            }
        });
    }
}
