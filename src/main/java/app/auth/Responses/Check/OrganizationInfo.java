/*
 * Holds the organization part of a check, the url, title and inn strings from JSON, and parcels
 * them. The parcel order is title, url, inn, which differs from the field declaration order. The
 * writer and the private constructor must both follow that parcel order rather than the field
 * order.
 */
package app.auth.Responses.Check;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrganizationInfo implements Parcelable{

    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("inn")
    @Expose
    private String inn;

    @Override
    public void writeToParcel(Parcel dest, int i) {


        // Title goes first because the constructor reads title first; url and inn follow in the
        // same order on both sides.
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(inn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OrganizationInfo> CREATOR = new Parcelable.Creator<OrganizationInfo>() {
        @Override
        public OrganizationInfo createFromParcel(Parcel in) {
            return new OrganizationInfo(in);
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };

    private OrganizationInfo(Parcel in) {
        this.title = in.readString();
        this.url = in.readString();
        this.inn = in.readString();
    }
}
