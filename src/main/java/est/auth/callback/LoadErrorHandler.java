/*
 * Has an argument-free start hook and an error hook that is given an APIError.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;

public interface LoadErrorHandler {
    void onStart();
    void onError(APIError error);
}
