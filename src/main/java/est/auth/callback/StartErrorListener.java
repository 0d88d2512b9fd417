package est.auth.callback;

import app.auth.Inner.model.APIError;

/**
 * Listener with an argument-free start hook and an APIError error hook.
 */
public interface StartErrorListener {
    void onStart();
    void onError(APIError error);
}
