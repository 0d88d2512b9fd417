package est.auth.callback;

import app.auth.Inner.model.APIError;

/**
 * Has an argument-free onStart and an onError that takes an APIError.
 */
public interface StartErrorCallback {
    void onStart();
    void onError(APIError error);
}
