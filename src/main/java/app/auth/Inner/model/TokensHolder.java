/*
 * Gson wrapper whose "tokens" JSON object is parsed into a Tokens value; getTokens returns null
 * when that key is missing.
 */
package app.auth.Inner.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokensHolder {

    public TokensHolder() {}

    @SerializedName("tokens")
    @Expose
    private Tokens tokens;

    public Tokens getTokens() {
        return tokens;
    }
}
