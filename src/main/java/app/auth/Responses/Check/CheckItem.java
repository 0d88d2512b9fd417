/*
 * Holds one check line that Gson fills from the JSON keys name, quantity, price and sum, and
 * flattens it to a Parcel and back so Android can pass it between components.
 */
package app.auth.Responses.Check;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckItem implements Parcelable {


    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("quantity")
    @Expose
    private Long quantity;
    @SerializedName("price")
    @Expose
    private Double price;
    @SerializedName("sum")
    @Expose
    private Double sum;

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(name);
        // writeValue tags each boxed number with its type and accepts null, so a missing value
        // reads back as null.
        dest.writeValue(quantity);
        dest.writeValue(price);
        dest.writeValue(sum);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CheckItem> CREATOR = new Parcelable.Creator<CheckItem>() {
        @Override
        public CheckItem createFromParcel(Parcel in) {
            return new CheckItem(in);
        }

        @Override
        public CheckItem[] newArray(int size) {
            return new CheckItem[size];
        }
    };

    /**
     * Must read in the order writeToParcel writes; reordering one side alone shifts every later
     * field.
     */
    private CheckItem(Parcel in) {
        this.name = in.readString();
        this.quantity = (Long) in.readValue(Long.class.getClassLoader());
        this.price = (Double) in.readValue(Double.class.getClassLoader());
        this.sum = (Double) in.readValue(Double.class.getClassLoader());
    }

}
