package est.taxi.android.ui.fragments.listeners;

import app.auth.Responses.Country;

/**
 * A screen that takes the country picked on the country code list.
 */
public interface CountryPickListener {
    void setCountry(Country country, boolean fromUser);
}
