/*
 * Reports either completion with no data or an APIError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface RefreshCallback {

    void onComplete();

    void onError(APIError apiError);
}
