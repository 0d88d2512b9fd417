/*
 * Has start and finish hooks without arguments, plus three error paths, onError, onFailure and
 * onTimeout, each given an APIError.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;

public interface MultiStepErrorCallback {
    void onStart();
    void onError(APIError error);
    void onFinish();
    void onFailure(APIError error);
    void onTimeout(APIError error);
}
