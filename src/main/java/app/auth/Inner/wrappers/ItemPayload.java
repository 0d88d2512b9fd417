/*
 * A Gson-mapped holder for one CountryOraInfo read from the upper-case ITEM key, and Gson matches
 * that key case-sensitively.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import app.auth.Inner.model.CountryOraInfo;

public class ItemPayload {

    @SerializedName("ITEM")
    @Expose
    private CountryOraInfo item;

    public CountryOraInfo getItem() {
        return item;
    }
}
