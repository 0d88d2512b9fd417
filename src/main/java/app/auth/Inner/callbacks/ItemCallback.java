/*
 * Offers a completion signal and a success hook that carries one CountryOraInfo.
 */
package app.auth.Inner.callbacks;

import app.auth.Inner.model.CountryOraInfo;

public interface ItemCallback {

    void onComplete();

    void onSuccess(CountryOraInfo countryInfo);
}
