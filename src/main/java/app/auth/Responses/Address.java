package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

// An address of an Organization (its "addresses" list); no field of it is read by the app
public class Address implements Parcelable {

    public Address() {
    }

    private Address(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
