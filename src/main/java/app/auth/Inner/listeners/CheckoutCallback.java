/*
 * Has completion and cancellation hooks plus three APIError hooks: onError, onFailure and
 * onTimeout.
 */
package app.auth.Inner.listeners;

import app.auth.Inner.model.APIError;

public interface CheckoutCallback {

    void onComplete();

    void onError(APIError apiError);

    void onCancel();

    void onFailure(APIError error);

    void onTimeout(APIError error);
}
