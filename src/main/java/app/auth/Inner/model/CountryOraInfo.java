/*
 * Gson model holding one long from the COUNTRY_ORA_ID JSON key; it stays 0 when that key is
 * absent.
 */
package app.auth.Inner.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CountryOraInfo {

    @SerializedName("COUNTRY_ORA_ID")
    @Expose
    private long countryOraId;

    public long getCountryOraId() {
        return countryOraId;
    }
}
