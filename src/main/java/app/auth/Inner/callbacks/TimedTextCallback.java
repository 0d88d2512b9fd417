/*
 * Success carries a status string and a long time value, and errors arrive through onError or
 * onFailure.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface TimedTextCallback {

    void onSuccess(String status, long time);

    void onError(APIError apiError);

    void onFailure(APIError error);
}
