/*
 * Success carries a status string, and an error carries an APIError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface MessageErrorCallback {

    void onSuccess(String status);

    void onError(APIError apiError);
}
