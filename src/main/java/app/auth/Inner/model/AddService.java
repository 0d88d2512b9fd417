/*
 * Gson-mapped pair of an acronym and a number that can also travel through an Android Parcel.
 * Equality and hashing use only the acronym, so two entries with the same acronym but different
 * numbers count as equal.
 */
package app.auth.Inner.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AddService implements Parcelable {

    public AddService() {
        super();
    }

    @SerializedName("acronym")
    @Expose
    private String acronym;

    @SerializedName("number")
    @Expose
    private int number;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        AddService that = (AddService) obj;
        // Null-safe acronym comparison: true when both are null or both hold equal text; number is
        // not compared.
        return !(acronym != null ? !acronym.equals(that.acronym) : that.acronym != null);

    }

    @Override
    public int hashCode() {
        // Hashes only the acronym, matching equals; a null acronym hashes to 0.
        return acronym != null ? acronym.hashCode() : 0;
    }

    /**
     * Reads acronym then number, the same order writeToParcel writes them; changing one order
     * without the other mixes up the values.
     */
    private AddService(Parcel in) {
        acronym = in.readString();
        number = in.readInt();
    }

    public static final Creator<AddService> CREATOR = new Creator<AddService>() {
        @Override
        public AddService createFromParcel(Parcel in) {
            return new AddService(in);
        }

        @Override
        public AddService[] newArray(int size) {
            return new AddService[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(acronym);
        dest.writeInt(number);
    }
}
