/*
 * Holds one city record decoded from JSON, with each field's JSON key given by Gson's
 * SerializedName, and lets it pass between Android components as a Parcelable. Identity is the
 * city id alone: equals and hashCode ignore the name, region and the other ids, so two records
 * with the same cityId count as one in sets and maps. The parcel carries all nine fields in a
 * fixed order that the private constructor reads back in the same order.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class City implements Parcelable {

	@Expose
	@SerializedName("city-id")
	private long cityId;
	@Expose
	@SerializedName("city-name")
	private String cityName;
	@Expose
	@SerializedName("city-socr")
	private String cityAbbreviation;
	@Expose
	@SerializedName("country-id")
	private long countryId;

	/**
	 * Kept as the raw int found under "is-supported"; getSupported returns it unconverted.
	 */
	@Expose
	@SerializedName("is-supported")
	private int supported;

	@Expose
	@SerializedName("settlement-id")
	private long settlementId;

	@Expose
	@SerializedName("main-city-id")
	private long mainCityId;

	@Expose
	@SerializedName("city-www-id")
	private long cityWwwId;

	@Expose
	@SerializedName("region-name")
	private String regionName;

	public City() {
	}

	public long getCityId() {
		return cityId;
	}

	public void setCityId(long cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public int getSupported() {
		return supported;
	}

	public long getSettlementId() {
		return settlementId;
	}

	public void setSettlementId(long settlementId) {
		this.settlementId = settlementId;
	}

	public long getMainCityId() {
		return mainCityId;
	}

	public void setMainCityId(long mainCityId) {
		this.mainCityId = mainCityId;
	}

	public String getRegionName(){
		return regionName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		City city = (City) o;

		if (cityId != city.cityId)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XORing the high half into the low half, consistent
		// with equals comparing only cityId. For example, cityId 0x100000002 gives 2 ^ 1 = 3.
		return (int) (cityId ^ (cityId >>> 32));
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {

		parcel.writeLong(cityId);
		parcel.writeString(cityName);
		parcel.writeString(cityAbbreviation);
		parcel.writeLong(countryId);
		parcel.writeInt(supported);
		parcel.writeLong(settlementId);
		parcel.writeLong(mainCityId);
		parcel.writeLong(cityWwwId);
		parcel.writeString(regionName);
	}

	/**
	 * Must read in the same sequence writeToParcel writes: a long, two strings, a long, an int,
	 * three longs, then a string.
	 */
	private City(Parcel in) {
		cityId = in.readLong();
		cityName = in.readString();
		cityAbbreviation = in.readString();
		countryId = in.readLong();
		supported = in.readInt();
		settlementId = in.readLong();
		mainCityId = in.readLong();
		cityWwwId = in.readLong();
		regionName = in.readString();
	}

	public static final Creator<City> CREATOR = new Creator<City>() {
		@Override
		public City createFromParcel(Parcel in) {
			return new City(in);
		}

		@Override
		public City[] newArray(int size) {
			return new City[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
