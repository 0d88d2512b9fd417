/*
 * Represents a person record from a search response. Gson fills the exposed fields, while
 * photoUrl, thumbnailUrl, note and lastUpdated are local-only and never come from JSON. The object
 * also travels between Android components as a Parcelable, where writeToParcel and the private
 * Parcel constructor must handle fields in the same order. getFullName builds a display name from
 * the first and last names only.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PersonFind implements Parcelable
{
    @Expose
    @SerializedName("id_person")
    private long personId;

    @Expose
    @SerializedName("parent_person_id")
    private long parentPersonId;

    public long getPersonId()
    {
        return personId;
    }

    @Expose
    @SerializedName("is_verified")
    private boolean verified;

    public boolean isVerified()
    {
        return verified;
    }

    public String getPhotoUrl()
    {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl)
    {
        this.photoUrl = photoUrl;
    }

    public String getThumbnailUrl()
    {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl)
    {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Expose
    @SerializedName("first_name")
    private String firstName;
    @Expose
    @SerializedName("last_name")
    private String lastName;
    @Expose
    @SerializedName("middle_name")
    private String middleName;
    @Expose
    @SerializedName("descriptor")
    private String descriptor;

    @Expose
    @SerializedName("gender")
    private String gender;

    @Expose
    @SerializedName("birth_date")
    private String birthDate;

    @Expose
    @SerializedName("language_id")
    private long languageId;

    @Expose
    @SerializedName("profile_picture_tag")
    private String profilePictureTag;

    @Expose
    @SerializedName("is_registered")
    private boolean registered;

    /**
     * These carry no serialization annotations. Both URLs are parceled, but note and lastUpdated
     * are not, so on the receiving side those two fall back to their initializers, null and 0.
     */
    private String photoUrl = null;
    private String thumbnailUrl = null;

    private String note = null;
    private long lastUpdated = 0;

    public String getProfilePictureTag()
    {
        return profilePictureTag;
    }

    public boolean isRegistered()
    {
        return registered;
    }

    /**
     * Gson uses a no-arg constructor when one exists, so JSON without "is_registered" leaves this
     * true.
     */
    public PersonFind()
    {
        registered = true;
    }

    private PersonFind(Parcel parcel)
    {
        personId = parcel.readLong();
        parentPersonId = parcel.readLong();
        // Booleans travel as int 1 or 0; any value other than 1 reads back as false.
        verified = parcel.readInt() == 1;
        firstName = parcel.readString();
        lastName = parcel.readString();
        middleName = parcel.readString();
        descriptor = parcel.readString();
        gender = parcel.readString();
        birthDate = parcel.readString();
        languageId = parcel.readLong();
        // thumbnailUrl comes before photoUrl here and in writeToParcel, unlike their declaration
        // order.
        thumbnailUrl = parcel.readString();
        photoUrl = parcel.readString();
        profilePictureTag = parcel.readString();
        registered = parcel.readInt() == 1;
    }


    public static final Parcelable.Creator<PersonFind> CREATOR = new Parcelable.Creator<PersonFind>()
    {
        @Override
        public PersonFind createFromParcel(Parcel source)
        {
            return new PersonFind(source);
        }

        @Override
        public PersonFind[] newArray(int size)
        {
            return new PersonFind[size];
        }
    };


    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The last name is appended only after a non-empty first name, with one space between. For
     * example, "Ann" and "Lee" give "Ann Lee". A null or empty first name gives "" even when
     * lastName is set, and middleName is never used.
     */
    public String getFullName() {
        String res = "";
        if(firstName!=null&&!firstName.equals("")) {
            res+=firstName;
            if(lastName!=null&&!lastName.equals(""))
                res+=" "+lastName;
        }

        return res;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order mirrors the Parcel constructor field for field, starting with the two ids as
        // longs.
        parcel.writeLong(personId);
        parcel.writeLong(parentPersonId);
        parcel.writeInt(verified?1:0);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(middleName);
        parcel.writeString(descriptor);
        parcel.writeString(gender);
        parcel.writeString(birthDate);
        parcel.writeLong(languageId);
        parcel.writeString(thumbnailUrl);
        parcel.writeString(photoUrl);
        parcel.writeString(profilePictureTag);
        parcel.writeInt(registered?1:0);

    }
}
