/*
 * Holds the passenger's locale, which is just a country code read from JSON.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

public class PsgrLocale extends SMapJSON {
    private String countryCode;

    public PsgrLocale(String jsonString) {
        loadFromString(jsonString);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrLocale((String) null);
    }

    @Override
    protected void onChanged() {
        super.onChanged();
        if (this.isEmpty()) {
            return;
        }

        countryCode = optString("coutry-code");
    }

    public String getCountryCode() {
        // A missing or blank code falls back to "RU"; any other value is returned as stored,
        // untrimmed.
        return (countryCode == null || countryCode.trim().length() == 0) ? "RU" : countryCode;
    }

    @Override
    public String getName() {
        return "psgr-locale";
    }
}
