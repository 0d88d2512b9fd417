/*
 * Offers a completion signal and a success hook that carries one City.
 */
package app.auth.Inner.callbacks;

import app.auth.Responses.City;

public interface CityCallback {

    void onComplete();

    void onSuccess(City city);
}
