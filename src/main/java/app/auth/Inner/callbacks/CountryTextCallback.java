/*
 * Success carries a status string and a Country, while errors come through two separate hooks,
 * onError and onFailure, each taking an APIError.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;

public interface CountryTextCallback {

    void onSuccess(String status, Country country);

    void onError(APIError apiError);

    void onFailure(APIError error);
}
