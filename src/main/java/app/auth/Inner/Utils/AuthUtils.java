package app.auth.Inner.Utils;

import android.util.Log;

public class AuthUtils {

    private static final String TAG = "AuthUtils";

    private AuthUtils() {
    }

    // Called by ProfileStorage once every saved user profile is forgotten (logout of the passenger role)
    public static void onProfilesCleared() {
        Log.d(TAG, "saved user profiles cleared");
    }
}
