/*
 * Gson model that reads the JSON "person_id" key into a long; the value stays 0 when the key is
 * absent.
 */
package app.auth.Inner.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PersonIdInfo {

    @SerializedName("person_id")
    @Expose
    private long personId;

    public long getPersonId() {
        return personId;
    }
}
