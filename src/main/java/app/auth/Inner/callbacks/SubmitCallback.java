/*
 * Reports completion without data, or an error as an APIError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface SubmitCallback {

    void onComplete();

    void onError(APIError apiError);
}
