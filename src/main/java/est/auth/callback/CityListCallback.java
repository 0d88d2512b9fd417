/*
 * Delivers City results as an ArrayList, plus an onReset hook that carries no data.
 */
package est.auth.callback;

import app.auth.Responses.City;

import java.util.ArrayList;

public interface CityListCallback {
    void onCities(ArrayList<City> cities);
    void onReset();
}
