/*
 * Declares storage for one Tokens value that can be read, replaced and cleared.
 */
package app.auth.Inner.session;

import app.auth.Inner.model.Tokens;

public interface TokenStore {
    Tokens getTokens();

    void setTokens(Tokens tokens);

    void clearTokens();
}
