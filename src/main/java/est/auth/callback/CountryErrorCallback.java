/*
 * Reports a newly selected Country together with a source string, or an APIError through onError
 * or onFailure.
 */
package est.auth.callback;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;

public interface CountryErrorCallback {
    void onSelectionChanged(String source, Country selectedCountry);
    void onError(APIError error);
    void onFailure(APIError error);
}
