/*
 * Receives Tokens on success, or an APIError through onFailure.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;
import app.auth.Inner.model.Tokens;

public interface TokensCallback {

    void onSuccess(Tokens tokens);

    void onFailure(APIError error);
}
