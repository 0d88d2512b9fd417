/*
 * Holds the totals of a check, filled by Gson from the keys summary, ecash and without_nds, and
 * copied through a Parcel so Android can pass it between components.
 */
package app.auth.Responses.Check;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TotalSum implements Parcelable {
    @SerializedName("summary")
    @Expose
    private Double summary;
    @SerializedName("ecash")
    @Expose
    private Double ecash;
    @SerializedName("without_nds")
    @Expose
    private Double withoutNds;

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // All three totals go through writeValue so a null total survives the round trip as null.
        dest.writeValue(summary);
        dest.writeValue(ecash);

                dest.writeValue(withoutNds);
        }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TotalSum> CREATOR = new Parcelable.Creator<TotalSum>() {
        @Override
        public TotalSum createFromParcel(Parcel in) {
            return new TotalSum(in);
        }

        @Override
        public TotalSum[] newArray(int size) {
            return new TotalSum[size];
        }
    };

    /**
     * Reads summary, ecash and withoutNds in the same order writeToParcel writes them.
     */
    private TotalSum(Parcel in) {
        this.summary = (Double) in.readValue(Double.class.getClassLoader());
        this.ecash = (Double) in.readValue(Double.class.getClassLoader());
        this.withoutNds = (Double) in.readValue(Double.class.getClassLoader());

    }
}
