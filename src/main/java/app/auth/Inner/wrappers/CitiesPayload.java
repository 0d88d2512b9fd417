/*
 * A Gson-mapped holder for a list of City objects read from the est-cities key, and the list is
 * null when that key is absent.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Responses.City;

import java.util.ArrayList;

public class CitiesPayload {

    @SerializedName("est-cities")
    @Expose
    private ArrayList<City> estCities;

    public ArrayList<City> getEstCities() {
        return estCities;
    }
}
