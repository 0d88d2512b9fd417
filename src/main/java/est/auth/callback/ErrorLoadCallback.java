/*
 * Two hooks: an argument-free onStart and an onError that receives an APIError.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;

public interface ErrorLoadCallback {
    void onStart();
    void onError(APIError error);
}
