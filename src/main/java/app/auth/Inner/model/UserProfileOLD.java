/*
 * Older profile shape that has the same parcel layout as UserProfile plus phoneNumbers and emails
 * lists. ProfileStorage.loadProfiles parses stored JSON into it only when parsing as UserProfile
 * throws, then copies the values into a new UserProfile through these getters. It has no setters,
 * so its values come from Gson or from a Parcel.
 */
package app.auth.Inner.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserProfileOLD implements Parcelable {

    private long profileId;
    private String login = "";
    private String nickname = "";
    private String firstName;
    private String lastName;
    /**
     * Part of the JSON shape only: not parceled and not copied into UserProfile during migration,
     * like emails below.
     */
    private ArrayList<String> phoneNumbers = new ArrayList<>();
    private ArrayList<String> emails = new ArrayList<>();
    private String email;
    private String pictureTag;
    private Tokens tokens;
    private boolean active = true;

    private ArrayList<Long> linkedIds = new ArrayList<>();

    public UserProfileOLD() {
        // empty
    }

    /**
     * Like UserProfile, omits nickname, active, phoneNumbers and emails from the parcel, so these
     * keep their initializer values after reading.
     */
    private UserProfileOLD(Parcel in) {
        profileId = in.readLong();

        login = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        pictureTag = in.readString();
        tokens = in.readParcelable(Tokens.class.getClassLoader());
        linkedIds = in.readArrayList(Long.class.getClassLoader());
    }

    public long getProfileId() {
        return profileId;
    }

    public String getLogin() {
        return login;
    }

    public String getNickname() {
        return nickname;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureTag() {
        return pictureTag;
    }

    public Tokens getTokens() {
        return tokens;
    }

    /**
     * Becomes the migrated profile's active flag; when the JSON lacks the key, the initializer
     * value true remains.
     */
    public boolean isActive() {
        return active;
    }

    public ArrayList<Long> getLinkedIds() {
        return linkedIds;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        UserProfileOLD that = (UserProfileOLD) obj;

        // Equality by profileId only, the same rule UserProfile uses.
        return profileId == that.profileId;
    }

    @Override
    public int hashCode() {
        // Same XOR folding as UserProfile, so an old and a migrated profile with one id hash
        // alike.
        return (int) (profileId ^ (profileId >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(profileId);

        dest.writeString(login);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(pictureTag);
        dest.writeParcelable(tokens, flags);
        dest.writeList(linkedIds);
    }



    public static final Creator<UserProfileOLD> CREATOR = new Creator<UserProfileOLD>() {
        @Override
        public UserProfileOLD createFromParcel(Parcel in) {
            return new UserProfileOLD(in);
        }

        @Override
        public UserProfileOLD[] newArray(int size) {
            return new UserProfileOLD[size];
        }
    };
}
