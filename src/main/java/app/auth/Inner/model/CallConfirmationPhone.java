/*
 * Carries a single reply phone number that Gson reads from the reply_phone JSON key, and moves it
 * across an Android Parcel. Equality and hashing rest on that one string, with null equal only to
 * null.
 */
package app.auth.Inner.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CallConfirmationPhone implements Parcelable {

    public CallConfirmationPhone() {
        super();
    }

    @SerializedName("reply_phone")
    @Expose
    private String replyPhone;

    /**
     * Null until Gson fills it, since the public constructor sets nothing and there is no setter.
     */
    public String getReplyPhone() {
        return replyPhone;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        CallConfirmationPhone that = (CallConfirmationPhone) obj;

        // Null-safe string equality: true when both values are null or both hold equal text.
        return !(replyPhone != null ? !replyPhone.equals(that.replyPhone) : that.replyPhone != null);

    }

    @Override
    public int hashCode() {
        return replyPhone != null ? replyPhone.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only field written; the Parcel constructor reads back exactly this one string.
        dest.writeString(replyPhone);

    }

    /**
     * Used only by CREATOR to rebuild an instance from the string written by writeToParcel.
     */
    private CallConfirmationPhone(Parcel in) {
        replyPhone = in.readString();
    }

    public static final Creator<CallConfirmationPhone> CREATOR = new Creator<CallConfirmationPhone>() {
        @Override
        public CallConfirmationPhone createFromParcel(Parcel in) {
            return new CallConfirmationPhone(in);
        }

        @Override
        public CallConfirmationPhone[] newArray(int size) {
            return new CallConfirmationPhone[size];
        }
    };

}
