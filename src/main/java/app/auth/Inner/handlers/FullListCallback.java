/*
 * Combines completion, cancellation and finish hooks with two APIError hooks and two onSuccess
 * overloads, one for countries and one for taxis.
 */
package app.auth.Inner.handlers;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import app.auth.Responses.Taxi;

import java.util.ArrayList;
import java.util.List;

public interface FullListCallback {

    void onComplete();

    void onError(APIError apiError);

    void onSuccess(ArrayList<Country> countries);

    /**
     * A bare null passed to onSuccess matches both overloads, so the call is ambiguous and needs a
     * cast.
     */
    void onSuccess(List<Taxi> taxis);

    void onCancel();

    void onFailure(APIError error);

    void onFinish();
}
