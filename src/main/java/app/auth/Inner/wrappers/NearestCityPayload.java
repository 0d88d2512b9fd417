/*
 * A Gson-mapped holder for one City under the nearest-city key, and the field is left null when
 * that key is missing.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Responses.City;

public class NearestCityPayload {

    @SerializedName("nearest-city")
    @Expose
    private City nearestCity = null;

    public City getNearestCity() {
        return nearestCity;
    }
}
