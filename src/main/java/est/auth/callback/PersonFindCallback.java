/*
 * Delivers a found PersonFind object, or an APIError through onError or the separate onFailure
 * hook.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;
import app.auth.Responses.PersonFind;

public interface PersonFindCallback {
    void onPersonFound(PersonFind person);
    void onError(APIError error);
    void onFailure(APIError error);
}
