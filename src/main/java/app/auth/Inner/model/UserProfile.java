/*
 * Stored user account with id, login, names, email, picture tag, token pair, active flag and
 * linked ids. ProfileStorage saves lists of it as JSON through Gson, while the Parcelable methods
 * copy only a subset of the fields. Identity is profileId alone, so equals, hashCode and
 * ProfileStorage's replace-by-id and remove calls all agree.
 */
package app.auth.Inner.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserProfile implements Parcelable {

    private long profileId;
    private String login = "";
    private String nickname = "";
    private String firstName;
    private String lastName;
    private String email;
    private String pictureTag;
    private Tokens tokens;
    /**
     * Starts true; ProfileStorage.saveProfile sets it on each save according to how many profiles
     * are stored.
     */
    private boolean active = true;

    /**
     * Starts as an empty list, but setLinkedIds can replace it with null.
     */
    private ArrayList<Long> linkedIds = new ArrayList<>();

    public UserProfile() {
        // empty
    }

    /**
     * Reads in writeToParcel's order. nickname and active are not in the parcel, so after a round
     * trip they keep their initializer values, "" and true, whatever the sender held.
     */
    private UserProfile(Parcel in) {
        profileId = in.readLong();

        login = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        pictureTag = in.readString();
        tokens = in.readParcelable(Tokens.class.getClassLoader());
        // readArrayList gives an untyped list whose elements are the Long values that writeList
        // stored.
        linkedIds = in.readArrayList(Long.class.getClassLoader());
    }

    public long getProfileId() {
        return profileId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPictureTag() {
        return pictureTag;
    }

    public void setPictureTag(String pictureTag) {
        this.pictureTag = pictureTag;
    }

    public Tokens getTokens() {
        return tokens;
    }

    public void setTokens(Tokens tokens) {
        this.tokens = tokens;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLinkedIds(ArrayList<Long> linkedIds) {
        this.linkedIds = linkedIds;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        UserProfile that = (UserProfile) obj;

        // Only profileId is compared; two profiles with the same id but different tokens are
        // equal.
        return profileId == that.profileId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves; for example, id 5
        // hashes to 5.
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



    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
