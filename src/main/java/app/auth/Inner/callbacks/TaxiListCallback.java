/*
 * Offers a completion signal and a success hook that carries a list of Taxi objects.
 */
package app.auth.Inner.callbacks;

import app.auth.Responses.Taxi;

import java.util.ArrayList;

public interface TaxiListCallback {

    void onComplete();

    void onSuccess(ArrayList<Taxi> taxis);
}
