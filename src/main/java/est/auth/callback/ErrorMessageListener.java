/*
 * Has the same two hooks as ErrorMessageCallback, a success message string or an APIError, under a
 * separate type.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;

public interface ErrorMessageListener {
    void onSuccess(String message);
    void onError(APIError error);
}
