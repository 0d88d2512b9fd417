/*
 * Holds one model line entry from JSON, tying a line id and name to a brand id, and carries it
 * through a Parcel. brandId and lineId use the same JSON keys as CarBrand and CarModel, so parsed
 * values of the three types line up by id.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CarModelLine implements Parcelable {

    @Expose
    @SerializedName("id_car_brand")
    private Long brandId;
    @Expose
    @SerializedName("car_model_line_name")
    private String lineName;
    @Expose
    @SerializedName("id_car_model_line")
    private Long lineId;

    public CarModelLine() {
    }

    public static final Creator<CarModelLine> CREATOR = new Creator<CarModelLine>() {
        @Override
        public CarModelLine createFromParcel(Parcel in) {
            return new CarModelLine(in);
        }

        @Override
        public CarModelLine[] newArray(int size) {
            return new CarModelLine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(brandId);
        parcel.writeString(lineName);
        parcel.writeValue(lineId);
    }

    /**
     * Reads Long, String, Long in the same sequence that writeToParcel writes them; any mismatch
     * would misread the data.
     */
    private CarModelLine(Parcel in) {
        brandId = (Long) in.readValue(Long.class.getClassLoader());
        lineName = in.readString();
        lineId = (Long) in.readValue(Long.class.getClassLoader());
    }
}
