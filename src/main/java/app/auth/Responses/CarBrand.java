/*
 * Holds one car brand read from JSON by Gson (an id, a name and an English name) and copies it
 * across a Parcel. writeToParcel and the private Parcel constructor must keep the same field
 * order, because a Parcel carries no field names.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CarBrand implements Parcelable {

    @Expose
    @SerializedName("id_car_brand")
    private Long brandId;
    @Expose
    @SerializedName("car_brand_name")
    private String brandName;
    @Expose
    @SerializedName("car_brand_english_name")
    private String brandEnglishName;

    public CarBrand() {
    }

    public static final Creator<CarBrand> CREATOR = new Creator<CarBrand>() {
        @Override
        public CarBrand createFromParcel(Parcel in) {
            return new CarBrand(in);
        }

        @Override
        public CarBrand[] newArray(int size) {
            return new CarBrand[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeValue tags the entry with its type, so a null id survives the round trip, which
        // writeLong could not express.
        parcel.writeValue(brandId);
        parcel.writeString(brandName);
        parcel.writeString(brandEnglishName);
    }

    private CarBrand(Parcel in) {
        brandId = (Long) in.readValue(Long.class.getClassLoader());
        brandName = in.readString();
        brandEnglishName = in.readString();
    }
}
