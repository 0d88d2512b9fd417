/*
 * Carries a car description (brand, model, model line, registration-number mask, colour and a list
 * of masks) between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must stay mirror images: each value is read back in exactly the order it was
 * written, so adding, removing or reordering a field on one side shifts every later read. Only
 * some fields travel through the parcel, and the rest come back at their declared initial values.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CarInfo implements Parcelable {

    private Integer optionalId = null;
    private String optionalText = null;
    private CarBrand prevBrand = null;
    private CarModel prevModel = null;
    private CarModelLine prevModelLine = null;
    private CarRegnumMask prevRegnumMask = null;
    private Integer total = null;
    private String title = null;
    private boolean enabled = false;
    private boolean selected = false;
    private String note = null;
    private ArrayList<CarRegnumMask> regnumMasks = null;
    private CarBrand brand;
    private CarModel model;
    private CarModelLine modelLine;
    private CarRegnumMask regnumMask;
    private CarColor color;

    public CarInfo() {

    }

    /**
     * Android finds this by the exact name CREATOR to rebuild instances from a parcel; newArray
     * only allocates an empty array of the requested size.
     */
    public static final Creator<CarInfo> CREATOR = new Creator<CarInfo>() {
        @Override
        public CarInfo createFromParcel(Parcel in) {
            return new CarInfo(in);
        }

        @Override
        public CarInfo[] newArray(int size) {
            return new CarInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeParcelable also accepts null, so any of these five nested objects can be absent and
        // is read back as null.
        parcel.writeParcelable(brand, i);
        parcel.writeParcelable(model, i);
        parcel.writeParcelable(modelLine, i);
        parcel.writeParcelable(regnumMask, i);
        parcel.writeParcelable(color, i);

        // Nullable values are preceded by a flag: 1 if present, 0 if null
        if (optionalId != null) {
            parcel.writeInt(1);
            parcel.writeInt(optionalId);
        } else {
            parcel.writeInt(0);
        }

        if (optionalText != null) {
            parcel.writeInt(1);
            parcel.writeString(optionalText);
        } else {
            parcel.writeInt(0);
        }


        parcel.writeList(regnumMasks);

	    parcel.writeInt(selected ? 1 : 0);
	    parcel.writeString(note);
    }

    private CarInfo(Parcel in) {
        brand = in.readParcelable(CarBrand.class.getClassLoader());
        model = in.readParcelable(CarModel.class.getClassLoader());
        modelLine = in.readParcelable(CarModelLine.class.getClassLoader());
        regnumMask = in.readParcelable(CarRegnumMask.class.getClassLoader());
        color = in.readParcelable(CarColor.class.getClassLoader());

        // The flag decides whether a second int is read. With a flag of 0 nothing more is
        // consumed, which keeps the reader aligned with the single int the writer wrote. For
        // example, optionalId 5 is written as 1 then 5 and read back as 5.
        optionalId = in.readInt() == 1 ? in.readInt() : null;
        optionalText = in.readInt() == 1 ? in.readString() : null;

        regnumMasks = in.readArrayList(CarInfo.class.getClassLoader());
	    // selected travels as 1 or 0. Fields never written to the parcel, such as title, total,
	    // enabled and the prev fields, keep their initializer values (null or false) in the
	    // rebuilt copy.
	    selected = in.readInt() == 1;
	    note = in.readString();
    }
}
