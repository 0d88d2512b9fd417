/*
 * Success carries a string result, and an error carries an APIError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface TextErrorCallback {

    void onSuccess(String result);

    void onError(APIError apiError);
}
