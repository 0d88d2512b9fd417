/*
 * Holds a saved payment card as returned in JSON, with its id, masked number, expiry date and a
 * default flag, and copies it across a Parcel. Values come from the four-argument constructor,
 * from Gson parsing or from the Parcel constructor, and the getters only read them back.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreditCard implements Parcelable {

	@Expose
	@SerializedName("person_card_id")
	private Long cardId;
	@Expose
	@SerializedName("masked_pan")
	private String maskedPan;
	@Expose
	@SerializedName("expiry_date")
	private String expiryDate;
	/**
	 * Primitive boolean, so a card whose JSON lacks is_default reads as false.
	 */
	@Expose
	@SerializedName("is_default")
	private boolean defaultFlag;

	public CreditCard(Long cardId, String maskedPan, String expiryDate, boolean defaultFlag) {
		this.cardId = cardId;
		this.maskedPan = maskedPan;
		this.expiryDate = expiryDate;
		this.defaultFlag = defaultFlag;
	}

	public Long getCardId() {
		return cardId;
	}

	public String getMaskedPan() {
		return maskedPan;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public boolean isDefault() {
		return defaultFlag;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {

		parcel.writeValue(cardId);
		parcel.writeString(maskedPan);
		parcel.writeString(expiryDate);
		// Parcel stores the flag as an int, and the reader treats exactly 1 as true, so these two
		// lines must stay in step.
		parcel.writeInt(defaultFlag ? 1 : 0);
	}

	private CreditCard(Parcel in) {
		cardId = (Long) in.readValue(Long.class.getClassLoader());
		maskedPan = in.readString();
		expiryDate = in.readString();
		defaultFlag = in.readInt() == 1;
	}

	public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
		@Override
		public CreditCard createFromParcel(Parcel in) {
			return new CreditCard(in);
		}

		@Override
		public CreditCard[] newArray(int size) {
			return new CreditCard[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
