/*
 * A Gson-mapped holder for an integer read from the result-state key, and it stays 0 when that key
 * is absent.
 */
package app.auth.Inner.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResultStatus {

    @SerializedName("result-state")
    @Expose
    private int resultState;

    public int getResultState() {
        return resultState;
    }
}
