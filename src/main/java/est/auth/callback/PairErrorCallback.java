/*
 * Delivers two strings, day then startTime, or an APIError through onError.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;

public interface PairErrorCallback {
    void onPairResult(String day, String startTime);
    void onError(APIError errorMessage);
}
