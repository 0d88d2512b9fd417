/*
 * Signals completion without any data, or reports an error as an APIError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface ProfileCallback {

    void onComplete();

    void onError(APIError apiError);
}
