/*
 * Country and taxi listener with onError and onFailure but no onTimeout. Country results arrive as
 * an ArrayList and Taxi results as a List.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import app.auth.Responses.Taxi;

import java.util.ArrayList;
import java.util.List;

public interface CountryTaxiFullCallback {
    void onStart();
    void onCountries(ArrayList<Country> countries);
    void onDone();
    void onTaxis(List<Taxi> taxis);
    void onError(APIError error);
    void onFailure(APIError error);
    void onFinish();
}
