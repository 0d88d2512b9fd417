/*
 * Has a completion hook that carries no data and an APIError hook for errors.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface ProgressCallback {

    void onComplete();

    void onError(APIError apiError);
}
