package est.auth.callback;

import app.auth.Inner.model.APIError;

/**
 * Has a start hook with no arguments and an error hook given an APIError.
 */
public interface SimpleErrorCallback {
    void onStart();
    void onError(APIError error);
}
