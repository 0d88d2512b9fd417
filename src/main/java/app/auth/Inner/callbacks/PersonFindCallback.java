/*
 * Success carries a PersonFind, and failures arrive through either onError or onFailure, each with
 * an APIError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;
import app.auth.Responses.PersonFind;

public interface PersonFindCallback {

    void onSuccess(PersonFind personFind);

    void onError(APIError apiError);

    void onFailure(APIError error);
}
