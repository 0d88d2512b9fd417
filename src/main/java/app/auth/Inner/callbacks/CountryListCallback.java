/*
 * Offers a completion signal and a success hook that carries a list of Country objects.
 */
package app.auth.Inner.callbacks;

import app.auth.Responses.Country;

import java.util.ArrayList;

public interface CountryListCallback {

    void onComplete();

    void onSuccess(ArrayList<Country> countries);
}
