/*
 * Three hooks: argument-free onStart and onFinish, and an onError that receives an APIError.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;

public interface LoadErrorCallback {
    void onStart();
    void onError(APIError error);
    void onFinish();
}
