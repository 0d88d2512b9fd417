/*
 * Has a completion hook that carries no data and two error hooks, onError and onFailure, each
 * taking an APIError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface RetryCallback {

    void onComplete();

    void onError(APIError apiError);

    void onFailure(APIError error);
}
