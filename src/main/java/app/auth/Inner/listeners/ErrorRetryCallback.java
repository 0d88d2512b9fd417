/*
 * Has completion and cancellation hooks and two error hooks, onError and onFailure, each taking an
 * APIError.
 */
package app.auth.Inner.listeners;

import app.auth.Inner.model.APIError;

public interface ErrorRetryCallback {

    void onComplete();

    void onError(APIError apiError);

    void onCancel();

    void onFailure(APIError error);
}
