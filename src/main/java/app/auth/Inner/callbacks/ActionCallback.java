/*
 * Receives either a plain success signal or an APIError describing what went wrong.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface ActionCallback {

    void onSuccess();

    void onError(APIError apiError);
}
