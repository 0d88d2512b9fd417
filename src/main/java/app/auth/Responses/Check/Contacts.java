/*
 * Carries the contact part of a check as three strings taken from JSON and parcels them in field
 * order: fnsUrl, buyerEmail, then email. The private constructor reads them back in that same
 * order, so the two must change together.
 */
package app.auth.Responses.Check;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Contacts implements Parcelable {
    @SerializedName("fns_url")
    @Expose
    private String fnsUrl;
    @SerializedName("buyer_email")
    @Expose
    private String buyerEmail;
    @SerializedName("email")
    @Expose
    private String email;

    private Contacts(Parcel in) {
        fnsUrl = in.readString();
        buyerEmail = in.readString();
        email = in.readString();
    }

    public static final Creator<Contacts> CREATOR = new Creator<Contacts>() {
        @Override
        public Contacts createFromParcel(Parcel in) {
            return new Contacts(in);
        }

        @Override
        public Contacts[] newArray(int size) {
            return new Contacts[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // writeString accepts null, so a value missing from the JSON comes back as null after the
        // round trip.
        dest.writeString(fnsUrl);
        dest.writeString(buyerEmail);
        dest.writeString(email);
    }
}
