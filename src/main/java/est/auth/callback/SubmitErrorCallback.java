package est.auth.callback;

import app.auth.Inner.model.APIError;

/**
 * Has an argument-free start hook and an error hook that receives an APIError.
 */
public interface SubmitErrorCallback {
    void onStart();
    void onError(APIError error);
}
