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
        dest.writeLong(quantity);
        dest.writeDouble(price);
        dest.writeDouble(sum);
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

    private CheckItem(Parcel in) {
        this.name = in.readString();
        this.quantity = in.readLong();
        this.price = in.readDouble();
        this.sum = in.readDouble();
    }

}
