/*
 * Extends TokensCallback with an onError hook, so an implementer must handle success, onFailure
 * and onError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;

public interface TokensRetryCallback extends TokensCallback {

    void onError(APIError apiError);
}
