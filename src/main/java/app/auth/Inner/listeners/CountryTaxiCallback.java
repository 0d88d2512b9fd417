/*
 * Has completion and cancellation hooks and two onSuccess overloads, one for a Country list and
 * one for a Taxi list, so a bare null argument needs a cast.
 */
package app.auth.Inner.listeners;

import app.auth.Responses.Country;
import app.auth.Responses.Taxi;

import java.util.ArrayList;
import java.util.List;

public interface CountryTaxiCallback {

    void onComplete();

    void onSuccess(ArrayList<Country> countries);

    void onSuccess(List<Taxi> taxis);

    void onCancel();
}
