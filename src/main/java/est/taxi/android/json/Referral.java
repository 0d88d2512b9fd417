/*
 * Referral entry that Gson fills from JSON and that Android passes between components as a
 * Parcelable. The @SerializedName annotations map the server's hyphenated keys onto fields.
 * writeToParcel and the private Parcel constructor copy the same eight fields in the same order.
 */
package est.taxi.android.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Referral implements Parcelable {

    /**
     * Gson reads "level" into a long, and a missing key leaves it at 0, as with personId.
     */
    @Expose
    @SerializedName(value = "level")
    private long level;
    @Expose
    @SerializedName(value = "last-name")
    private String lastName;
    @Expose
    @SerializedName(value = "first-name")
    private String firstName;
    @Expose
    @SerializedName(value = "middle-name")
    private String middleName;
    @Expose
    @SerializedName(value = "phone")
    private String phone;
    @Expose
    @SerializedName(value = "registration-date")
    private String registrationDate;
    /**
     * This key uses underscores, unlike the hyphenated keys around it, and must match the JSON
     * exactly.
     */
    @Expose
    @SerializedName(value = "profile_picture_tag")
    private String profilePictureTag;
    @Expose
    @SerializedName(value = "person-id")
    private long personId;

    public long getLevel() {
        return level;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getPhone() {
        return phone;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public String getProfilePictureTag() {
        return profilePictureTag;
    }

    public long getPersonId() {
        return personId;
    }

    /**
     * Returning 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor field for field.
        // Reordering either side silently shifts values into the wrong fields.
        dest.writeLong(level);
        dest.writeString(lastName);
        dest.writeString(firstName);
        dest.writeString(middleName);
        dest.writeString(phone);
        dest.writeString(registrationDate);
        dest.writeString(profilePictureTag);
        dest.writeLong(personId);
    }

    /**
     * CREATOR is the static field Android looks up to rebuild Referral objects from a Parcel.
     */
    public static final Parcelable.Creator<Referral> CREATOR = new Parcelable.Creator<Referral>() {
        public Referral readReferral(Parcel parcel) {
            return new Referral(parcel);
        }

        public Referral[] newReferralArray(int size) {
            return new Referral[size];
        }

        @Override
        public Referral createFromParcel(Parcel source) {
            return readReferral(source);
        }

        @Override
        public Referral[] newArray(int size) {
            return newReferralArray(size);
        }
    };

    /**
     * Reads happen in exactly writeToParcel's order, and writeString/readString carry null strings
     * through unchanged.
     */
    private Referral(Parcel parcel) {
        level = parcel.readLong();
        lastName = parcel.readString();
        firstName = parcel.readString();
        middleName = parcel.readString();
        phone = parcel.readString();
        registrationDate = parcel.readString();
        profilePictureTag = parcel.readString();
        personId = parcel.readLong();
    }
}
