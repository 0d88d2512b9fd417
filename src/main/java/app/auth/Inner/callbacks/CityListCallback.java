/*
 * Offers a completion signal and a success hook that carries a list of City objects.
 */
package app.auth.Inner.callbacks;

import app.auth.Responses.City;

import java.util.ArrayList;

public interface CityListCallback {

    void onComplete();

    void onSuccess(ArrayList<City> cities);
}
