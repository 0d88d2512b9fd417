/*
 * Success carries a string result, and errors are split between onError and onFailure, both taking
 * an APIError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface StringResultCallback {

    void onSuccess(String result);

    void onError(APIError apiError);

    void onFailure(APIError error);
}
