/*
 * Country record decoded from JSON using Gson key names and parcelable for Android. Equality and
 * hashing use countryId only, so the name and phone code never affect set or map lookups.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Country implements Parcelable {

	@Expose
	@SerializedName("country-id")
	private long countryId;
	@Expose
	@SerializedName("country-name")
	private String countryName;
	/**
	 * Stored as the string given under "country-phone-code"; nothing here parses or validates it.
	 */
	@Expose
	@SerializedName("country-phone-code")
	private String phoneCode;

	public Country() {
	}

	public Country(long countryId, String countryName, String phoneCode) {
		this.countryId = countryId;
		this.countryName = countryName;
		this.phoneCode = phoneCode;
	}

	public long getCountryId() {
		return countryId;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getPhoneCode() {
		return phoneCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Country country = (Country) o;

		if (countryId != country.countryId)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same high-half XOR low-half fold as a long's hash, so equal ids always give
		// equal hashes.
		return (int) (countryId ^ (countryId >>> 32));
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {

		parcel.writeLong(countryId);
		parcel.writeString(countryName);
		parcel.writeString(phoneCode);
	}

	/**
	 * Order must match writeToParcel: the id, then the name, then the phone code.
	 */
	private Country(Parcel in) {
		countryId = in.readLong();
		countryName = in.readString();
		phoneCode = in.readString();
	}

	public static final Creator<Country> CREATOR = new Creator<Country>() {
		@Override
		public Country createFromParcel(Parcel in) {
			return new Country(in);
		}

		@Override
		public Country[] newArray(int size) {
			return new Country[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
