/*
 * Has completion and cancellation hooks, plus a success hook that carries a list of Taxi objects.
 */
package app.auth.Inner.handlers;

import app.auth.Responses.Taxi;

import java.util.List;

public interface TaxiOnlyCallback {

    void onComplete();

    void onSuccess(List<Taxi> taxis);

    void onCancel();
}
