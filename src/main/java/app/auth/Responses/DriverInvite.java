/*
 * Driver invitation linking an invite id, an organization id and a referring person id, parcelable
 * for Android. Equality here requires all three ids to match, not only the invite id.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverInvite implements Parcelable {

	@Expose
	@SerializedName("driver_invite_id")
	private long inviteId;
	@Expose
	@SerializedName("organization_id")
	private long organizationId;
	@Expose
	@SerializedName("referrer_person_id")
	private long referrerPersonId;

	public DriverInvite() {}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		DriverInvite that = (DriverInvite) o;

		if (inviteId != that.inviteId)
			return false;
		if (organizationId != that.organizationId)
			return false;
		return referrerPersonId == that.referrerPersonId;

	}

	@Override
	public int hashCode() {
		// Combines the three folded ids with a multiply-by-31 chain so every id affects the
		// result. For example, ids 1, 2 and 3 give 1, then 31*1+2 = 33, then 31*33+3 = 1026.
		int result = (int) (inviteId ^ (inviteId >>> 32));
		result = 31 * result + (int) (organizationId ^ (organizationId >>> 32));
		result = 31 * result + (int) (referrerPersonId ^ (referrerPersonId >>> 32));
		return result;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeLong(inviteId);
		parcel.writeLong(organizationId);
		parcel.writeLong(referrerPersonId);
	}

	/**
	 * Reads the three longs in the same order writeToParcel wrote them.
	 */
	private DriverInvite(Parcel in) {

		inviteId = in.readLong();
		organizationId = in.readLong();
		referrerPersonId = in.readLong();
	}

	public static final Creator<DriverInvite> CREATOR = new Creator<DriverInvite>() {
		@Override
		public DriverInvite createFromParcel(Parcel in) {
			return new DriverInvite(in);
		}

		@Override
		public DriverInvite[] newArray(int size) {
			return new DriverInvite[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
