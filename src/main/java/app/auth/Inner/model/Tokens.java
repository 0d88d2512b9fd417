/*
 * Access and refresh token pair, read from JSON by Gson, settable directly and carried across
 * Android Parcels. Equality needs both strings to match, with null equal only to null, and
 * hashCode combines both the same null-safe way, so equal pairs hash alike.
 */
package app.auth.Inner.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Tokens implements Parcelable {
    @SerializedName("access_token")
    @Expose
    private String accessToken;
    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;

    public Tokens() {
        // empty
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Tokens that = (Tokens) obj;

        // Compares the refresh tokens first; a mismatch there ends the check before the access
        // tokens are looked at.
        if (refreshToken != null ? !refreshToken.equals(that.refreshToken) : that.refreshToken != null)
            return false;
        return !(accessToken != null ? !accessToken.equals(that.accessToken) : that.accessToken != null);

    }

    @Override
    public int hashCode() {
        // Combines refreshHash * 31 + accessHash, with null counting as 0; for example, two null
        // tokens give 0.
        int result = refreshToken != null ? refreshToken.hashCode() : 0;
        result = 31 * result + (accessToken != null ? accessToken.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes access then refresh; the Parcel constructor reads in the same order, so the two
        // must change together.
        dest.writeString(accessToken);
        dest.writeString(refreshToken);
    }

    private Tokens(Parcel in) {
        accessToken = in.readString();
        refreshToken = in.readString();
    }

    public static final Creator<Tokens> CREATOR = new Creator<Tokens>() {
        @Override
        public Tokens createFromParcel(Parcel in) {
            return new Tokens(in);
        }

        @Override
        public Tokens[] newArray(int size) {
            return new Tokens[size];
        }
    };
}
