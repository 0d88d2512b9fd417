/*
 * Holds one check's JSON payload, mapped by Gson through the serialized names, and lets it cross
 * Android component boundaries as a Parcelable. writeToParcel and the private Parcel constructor
 * must visit the same fields in the same order. Nested objects go through
 * writeParcelable/readParcelable, strings through writeString/readString, and the item list
 * through writeList/readArrayList. CREATOR is what Android calls to rebuild an instance, so adding
 * or changing a field means updating both methods together.
 */
package app.auth.Responses.Check;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckDetails implements Parcelable {
    @SerializedName("organization_info")
    @Expose
    private OrganizationInfo organizationInfo;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("operation")
    @Expose
    private String operation;
    @SerializedName("options")
    @Expose
    private Options options;
    @SerializedName("taxation_type")
    @Expose
    private String taxationType;
    @SerializedName("items")
    @Expose
    private List<CheckItem> checkItems = null;
    @SerializedName("total_sum")
    @Expose
    private TotalSum totalSum;
    @SerializedName("fiscalization_device_info")
    @Expose
    private FiscalizationDeviceInfo fiscalizationDeviceInfo;

    @SerializedName("contacts")
    @Expose
    private Contacts contacts;

    private CheckDetails(Parcel in) {
        // readParcelable reads the class name that writeParcelable stored and needs a loader that
        // can find that class, so the declared type's loader is passed for each nested object.
        this.organizationInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());
        this.type = in.readString();
        this.operation = in.readString();
        this.options = in.readParcelable(Options.class.getClassLoader());
        this.taxationType = in.readString();
        // The CheckItem loader lets Parcel rebuild each list element from the classes written by
        // writeList.
        this.checkItems = in.readArrayList(CheckItem.class.getClassLoader());
        this.totalSum = in.readParcelable(TotalSum.class.getClassLoader());
        this.fiscalizationDeviceInfo = in.readParcelable(FiscalizationDeviceInfo.class.getClassLoader());
        this.contacts = in.readParcelable(Contacts.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // The order here mirrors the constructor; swapping two lines would make every later field
        // read the wrong bytes.
        dest.writeParcelable(this.organizationInfo, i);
        dest.writeString(type);
        dest.writeString(operation);
        dest.writeParcelable(this.options, i);
        dest.writeString(taxationType);
        dest.writeList(checkItems);
        dest.writeParcelable(totalSum, i);
        dest.writeParcelable(fiscalizationDeviceInfo, i);
        dest.writeParcelable(contacts, i);


    }

    public static final Parcelable.Creator<CheckDetails> CREATOR = new Parcelable.Creator<CheckDetails>() {
        @Override
        public CheckDetails createFromParcel(Parcel in) {
            return new CheckDetails(in);
        }

        @Override
        public CheckDetails[] newArray(int size) {
            return new CheckDetails[size];
        }
    };

}
