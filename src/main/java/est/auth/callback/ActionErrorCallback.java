/*
 * Listener with an argument-free onStart hook and two separate error hooks, onError and onFailure,
 * each given an APIError.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;

public interface ActionErrorCallback {
    void onStart();
    void onError(APIError error);
    void onFailure(APIError error);
}
