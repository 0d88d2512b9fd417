/*
 * Its success hook delivers a Country together with a phone string, and there is a separate
 * completion signal.
 */
package app.auth.Inner.callbacks;

import app.auth.Responses.Country;

public interface CountryCodeCallback {

    void onComplete();

    void onSuccess(Country country, String phone);
}
