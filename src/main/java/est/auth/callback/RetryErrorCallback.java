package est.auth.callback;

import app.auth.Inner.model.APIError;

/**
 * Two hooks: an argument-free start signal and an error carrying an APIError.
 */
public interface RetryErrorCallback {
    void onStart();
    void onError(APIError error);
}
