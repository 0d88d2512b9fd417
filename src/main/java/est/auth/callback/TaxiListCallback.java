package est.auth.callback;

import app.auth.Responses.Taxi;

import java.util.List;

/**
 * Has argument-free start and finish hooks alongside a hook that receives a List of Taxi objects.
 */
public interface TaxiListCallback {
    void onStart();
    void onTaxis(List<Taxi> taxiList);
    void onFinish();
}
