/*
 * Offers an argument-free start hook and a hook that receives the chosen Country with a source
 * string.
 */
package est.auth.callback;

import app.auth.Responses.Country;

public interface CountrySelectCallback {
    void onStart();
    void onCountrySelected(Country country,String source);
}
