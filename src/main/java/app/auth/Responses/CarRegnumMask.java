/*
 * Holds one registration-number mask entry from JSON: a country id, a name, a priority and three
 * pattern strings stored under filter, regex and mask. The class has no getters or setters; its
 * fields are set by Gson when parsing or by the private Parcel constructor, which must read the
 * seven fields in the order writeToParcel writes them.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CarRegnumMask implements Parcelable {

    @Expose
    @SerializedName("filter")
    private String filter;
    @Expose
    @SerializedName("regex")
    private String regexPattern;
    @Expose
    @SerializedName("id_country")
    private Long countryId;
    @Expose
    @SerializedName("id_car_regnum_mask")
    private Long regnumMaskId;
    @Expose
    @SerializedName("name")
    private String maskName;
    /**
     * Boxed Long like the ids, so a priority absent from the JSON stays null instead of defaulting
     * to zero.
     */
    @Expose
    @SerializedName("priority")
    private Long priority;
    @Expose
    @SerializedName("mask")
    private String maskPattern;

    public CarRegnumMask() {
    }

    public static final Creator<CarRegnumMask> CREATOR = new Creator<CarRegnumMask>() {
        @Override
        public CarRegnumMask createFromParcel(Parcel in) {
            return new CarRegnumMask(in);
        }

        @Override
        public CarRegnumMask[] newArray(int size) {
            return new CarRegnumMask[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(filter);
        parcel.writeString(regexPattern);
        parcel.writeValue(countryId);
        parcel.writeValue(regnumMaskId);
        parcel.writeString(maskName);
        // Written with writeValue so a null priority is kept; readValue returns it as a Long
        // again.
        parcel.writeValue(priority);
        parcel.writeString(maskPattern);
    }

    private CarRegnumMask(Parcel in) {
        filter = in.readString();
        regexPattern = in.readString();
        countryId = (Long) in.readValue(Long.class.getClassLoader());
        regnumMaskId = (Long) in.readValue(Long.class.getClassLoader());
        maskName = in.readString();
        priority = (Long) in.readValue(Long.class.getClassLoader());
        maskPattern = in.readString();
    }
}
