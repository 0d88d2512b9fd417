/*
 * Signals completion without data, or hands over an APIError on error.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface RegisterCallback {

    void onComplete();

    void onError(APIError apiError);
}
