package est.auth.callback;

import app.auth.Inner.model.APIError;

/**
 * Has an argument-free onStart hook and an onError hook that carries an APIError.
 */
public interface ProgressErrorCallback {
    void onStart();
    void onError(APIError error);
}
