/*
 * Declares the same hooks as CountryTaxiFullCallback in a different order, but it is a distinct
 * type, so an implementation of one does not satisfy the other.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import app.auth.Responses.Taxi;

import java.util.ArrayList;
import java.util.List;

public interface CountryTaxiListener {
    void onStart();
    void onCountries(ArrayList<Country> countries);
    void onFailure(APIError error);
    void onError(APIError error);
    void onTaxis(List<Taxi> taxis);
    void onDone();
    void onFinish();
}
