/*
 * Completion listener of an account request: success, or the server's APIError.
 */
package app.auth.Inner.api.callbacks;

import app.auth.Inner.model.APIError;

public interface AccountCallback {

    void onComplete();

    void onError(APIError apiError);
}
