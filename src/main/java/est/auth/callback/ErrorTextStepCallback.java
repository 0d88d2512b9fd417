/*
 * Reports a success message string, or an APIError through either onError or onFailure.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;

public interface ErrorTextStepCallback {
    void onError(APIError error);
    void onSuccess(String message);
    void onFailure(APIError error);
}
