package est.auth.callback;

import app.auth.Inner.model.APIError;

/**
 * Has an argument-free start hook plus an error hook that receives an APIError.
 */
public interface SaveErrorCallback {
    void onStart();
    void onError(APIError error);
}
