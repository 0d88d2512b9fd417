/*
 * Builds the app's AuthClient as an ApiClient whose third constructor flag is always true.
 */
package app.auth;

import android.content.Context;

import app.auth.Inner.session.ApiClient;

public class AuthClientFactory {

    public static AuthClient create(Context context, Environment environment,
                                    boolean debugLogging, boolean includeUnsupportedCities) {
        return new ApiClient(context, environment, true, debugLogging, includeUnsupportedCities);
    }
}
