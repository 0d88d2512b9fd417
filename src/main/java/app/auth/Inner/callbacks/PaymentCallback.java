/*
 * Has a completion hook that carries no data and an error hook that takes an APIError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface PaymentCallback {

    void onComplete();

    void onError(APIError apiError);
}
