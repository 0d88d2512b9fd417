/*
 * Holds one car color entry parsed from JSON, with an id and several name variants, and moves it
 * through a Parcel. The write and read sequences list the five fields in the same order, so
 * reordering only one side would hand each string to the wrong field.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CarColor implements Parcelable {

    @Expose
    @SerializedName("car_color_name_short")
    private String shortName;
    @Expose
    @SerializedName("id_car_color")
    private Long colorId;
    @Expose
    @SerializedName("car_color_name")
    private String colorName;
    @Expose
    @SerializedName("car_color_name_short_f")
    private String shortNameFeminine;
    @Expose
    @SerializedName("car_color_name_full")
    private String fullName;

    public CarColor() {
    }

    public static final Creator<CarColor> CREATOR = new Creator<CarColor>() {
        @Override
        public CarColor createFromParcel(Parcel in) {
            return new CarColor(in);
        }

        @Override
        public CarColor[] newArray(int size) {
            return new CarColor[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(shortName);
        // The id goes through writeValue rather than writeLong, so a missing id stays null after
        // unparceling; the matching readValue casts it back to Long.
        parcel.writeValue(colorId);
        parcel.writeString(colorName);
        parcel.writeString(shortNameFeminine);
        parcel.writeString(fullName);
    }

    private CarColor(Parcel in) {
        shortName = in.readString();
        colorId = (Long) in.readValue(Long.class.getClassLoader());
        colorName = in.readString();
        shortNameFeminine = in.readString();
        fullName = in.readString();
    }
}
