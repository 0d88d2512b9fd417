/*
 * Success delivers a key and a value as two strings, and an error delivers an APIError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface PairCallback {

    void onSuccess(String key, String value);

    void onError(APIError apiError);
}
