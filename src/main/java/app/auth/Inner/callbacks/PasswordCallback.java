/*
 * Signals completion without data, or reports an APIError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface PasswordCallback {

    void onComplete();

    void onError(APIError apiError);
}
