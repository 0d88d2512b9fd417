/*
 * Organization record as seen from the driver side: a name, the driver's call sign, a list of
 * addresses and optional driver and invite ids. It is decoded from JSON using Gson key names and
 * is parcelable for Android. Equality and hashing use organizationId only. The private Parcel
 * constructor must read fields in the order writeToParcel writes them, including the presence
 * flags in front of the two optional ids.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Organization implements Parcelable {

	@Expose
	@SerializedName("organization_id")
	private long organizationId;
	@Expose
	@SerializedName("organization_name")
	private String organizationName;
	@Expose
	@SerializedName("driver_callsign")
	private String driverCallsign;
	@Expose
	@SerializedName("addresses")
	private List<Address> addresses = null;
	/**
	 * A boxed Long, so a value absent from the JSON stays null; the parcel records that case with
	 * a 0/1 flag.
	 */
	@Expose
	@SerializedName("driver_id")
	private Long driverId;
	@Expose
	@SerializedName("driver_invite_id")
	private Long driverInviteId;

	private Organization(Parcel in) {
		organizationId = in.readLong();
		organizationName = in.readString();
		driverCallsign = in.readString();
		addresses = in.readArrayList(Address.class.getClassLoader());

		// A flag of 1 means a long follows. A flag of 0 means null, and nothing more is read,
		// which matches the write side.
		driverId = in.readInt() == 1 ? in.readLong() : null;
		driverInviteId = in.readInt() == 1 ? in.readLong() : null;
	}

	public long getOrganizationId() {
		return organizationId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Organization that = (Organization) o;

		return organizationId == that.organizationId;

	}

	@Override
	public int hashCode() {
		return (int) (organizationId ^ (organizationId >>> 32));
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {

		parcel.writeLong(organizationId);
		parcel.writeString(organizationName);
		parcel.writeString(driverCallsign);
		// writeList stores each element together with its type, which is why the reader supplies
		// Address's class loader.
		parcel.writeList(addresses);

		if (driverId != null) {
			parcel.writeInt(1);
			parcel.writeLong(driverId);
		} else {
			parcel.writeInt(0);
		}

		if (driverInviteId != null) {
			parcel.writeInt(1);
			parcel.writeLong(driverInviteId);
		} else {
			parcel.writeInt(0);
		}
	}

	public static final Creator<Organization> CREATOR = new Creator<Organization>() {
		@Override
		public Organization createFromParcel(Parcel in) {
			return new Organization(in);
		}

		@Override
		public Organization[] newArray(int size) {
			return new Organization[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
