/*
 * Has an argument-free start hook and an error hook that receives an APIError.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;

public interface FetchErrorCallback {
    void onStart();
    void onError(APIError error);
}
