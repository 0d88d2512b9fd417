/*
 * Receives a FormUrlPayload on success, or an APIError when the operation reports an error.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;
import app.auth.Inner.wrappers.FormUrlPayload;

public interface FormUrlCallback {

    void onSuccess(FormUrlPayload payload);

    void onError(APIError apiError);
}
