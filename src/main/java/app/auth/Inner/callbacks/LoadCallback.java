/*
 * Reports completion, an APIError or cancellation, and passes no result data.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface LoadCallback {

    void onComplete();

    void onError(APIError apiError);

    void onCancel();
}
