/*
 * Offers an argument-free onInit hook and an onCountries hook that receives an ArrayList of
 * Country.
 */
package est.auth.callback;

import app.auth.Responses.Country;

import java.util.ArrayList;

public interface CountryListCallback {
    void onInit();
    void onCountries(ArrayList<Country> countries);
}
