/*
 * Holds one car model entry from JSON, linking a model id to a model line id and a name type id,
 * and copies it across a Parcel. The three Long fields each go through writeValue and readValue so
 * nulls pass intact, and the private Parcel constructor reads them back in exactly the order
 * writeToParcel writes them.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CarModel implements Parcelable {

    @Expose
    @SerializedName("id_car_model_line")
    private Long lineId;
    @Expose
    @SerializedName("car_model_name")
    private String modelName;
    @Expose
    @SerializedName("id_car_model")
    private Long modelId;
    @Expose
    @SerializedName("id_car_name_type")
    private Long nameTypeId;

    public CarModel() {
    }

    public static final Creator<CarModel> CREATOR = new Creator<CarModel>() {
        @Override
        public CarModel createFromParcel(Parcel in) {
            return new CarModel(in);
        }

        @Override
        public CarModel[] newArray(int size) {
            return new CarModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(lineId);
        parcel.writeString(modelName);
        parcel.writeValue(modelId);
        parcel.writeValue(nameTypeId);
    }

    /**
     * Reached only through CREATOR, which Android calls when rebuilding the object from a Parcel.
     */
    private CarModel(Parcel in) {
        lineId = (Long) in.readValue(Long.class.getClassLoader());
        modelName = in.readString();
        modelId = (Long) in.readValue(Long.class.getClassLoader());
        nameTypeId = (Long) in.readValue(Long.class.getClassLoader());
    }
}
