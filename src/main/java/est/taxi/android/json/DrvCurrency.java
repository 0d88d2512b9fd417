/*
 * Describes a currency: an id, a code, several name forms, a sign and a display-format code. Gson
 * fills it through the annotated keys, and it passes between Android components as a Parcelable.
 * The no-argument constructor sets empty strings and zeros, so a fresh instance has no null
 * fields. writeToParcel and the private Parcel constructor must keep the same field order.
 */
package est.taxi.android.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import est.taxi.android.state.CurrencyInfo;

public class DrvCurrency implements Parcelable {
	
	@Expose
	@SerializedName(value = "currency-id")
	private long currencyId;
	
	@Expose
	@SerializedName(value = "currency")
	private String currency;

	@Expose
	@SerializedName(value = "currency-full-name")
	private String fullName;

	@Expose
	@SerializedName(value = "currency-name")
	private String name;
	
	@Expose
	@SerializedName(value = "currency-min-name")
	private String minName;
	
	@Expose
	@SerializedName(value = "currency-short-name")
	private String shortName;

	@Expose
	@SerializedName(value = "currency-sign")
	private String sign;

	/**
	 * Boxed so that a null from the JSON or the parcel can be told apart from 0.
	 */
	@Expose
	@SerializedName(value = "currency-display-format")
	private Integer displayFormat;

	public DrvCurrency() {
		currencyId = 0;
		currency = "";
		fullName = "";
		name = "";
		minName = "";
		shortName = "";
		sign = "";
		displayFormat = 0;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public String getCurrency() {
		return currency;
	}

	public String getFullName() {
		return fullName;
	}

	public String getName() {
		return name;
	}

	public String getSign() {
		return sign;
	}
	
	/**
	 * True only for the value 1; null and any other code read as false.
	 */
	public boolean isSimpleDisplayFormat() {
		return displayFormat != null && displayFormat.intValue() == 1;
	}

	/**
	 * Falls back to the currency code only when the sign is null; an empty sign is returned as is.
	 */
	public String getDisplaySign() {
		return sign != null ? sign : currency;
	}

	public CurrencyInfo toCurrencyDisplay(){
		return new CurrencyInfo(this);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(currencyId);
		dest.writeString(currency);
		dest.writeString(fullName);
		dest.writeString(name);
		// shortName is written before minName, the reverse of the declaration order. The reading
		// constructor follows the same order, and both sides must change together.
		dest.writeString(shortName);
		dest.writeString(minName);
		dest.writeString(sign);
		// writeValue keeps a null displayFormat across the parcel, which a plain int write could
		// not.
		dest.writeValue(displayFormat);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private DrvCurrency(Parcel in) {
		currencyId = in.readLong();
		currency = in.readString();
		fullName = in.readString();
		name = in.readString();
		shortName = in.readString();
		minName = in.readString();
		sign = in.readString();
		displayFormat = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	public static final Parcelable.Creator<DrvCurrency> CREATOR = new Parcelable.Creator<DrvCurrency>() {
		@Override
		public DrvCurrency createFromParcel(Parcel in) {
			return new DrvCurrency(in);
		}

		@Override
		public DrvCurrency[] newArray(int size) {
			return new DrvCurrency[size];
		}
	};
}
