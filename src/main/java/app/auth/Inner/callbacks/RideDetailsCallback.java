/*
 * Receives a PersonInfo on success, or an APIError when the operation reports an error.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;
import app.auth.Inner.model.PersonInfo;

public interface RideDetailsCallback {

    void onSuccess(PersonInfo personInfo);

    void onError(APIError apiError);
}
