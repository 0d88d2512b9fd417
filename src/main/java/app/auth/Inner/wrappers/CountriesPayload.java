/*
 * A Gson-mapped holder for a list of Country objects read from the est-countries key, and the list
 * stays null when that key is missing.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Responses.Country;

import java.util.ArrayList;

public class CountriesPayload {

    @SerializedName("est-countries")
    @Expose
    private ArrayList<Country> estCountries;

    public ArrayList<Country> getEstCountries() {
        return estCountries;
    }
}
