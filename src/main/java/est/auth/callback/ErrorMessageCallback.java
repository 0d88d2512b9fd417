/*
 * Reports success with a message string, or failure with an APIError.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;

public interface ErrorMessageCallback {
    void onSuccess(String successMessage);
    void onError(APIError error);
}
