/*
 * Holds one passenger account, meaning its id, currency code, open date, balance and current flag.
 * Gson fills the account by the @SerializedName keys, and only fields marked @Expose take part
 * when Gson is set up to respect that annotation. Instances pass between Android components
 * through Parcel, and the field order written by writeToParcel must match the order the private
 * Parcel constructor reads.
 */
package est.taxi.android.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/******************************************************************************
* Счет пассажира
******************************************************************************/
public class PsgrAccount implements Parcelable {

    /*********************** ПОЛЯ ********************************************/

    // << ПОЛЯ >>

	@SerializedName("account-id")
	@Expose
    private long accountId;

	/**
	 * Currency code as the server sends it, returned unchanged by getCurrencyCode.
	 */
	@SerializedName("currency")
	@Expose
    private String currencyCode;

	@SerializedName("driver-account-open-dt")
	@Expose
    private String accountOpenDate;

	@SerializedName("saldo")
	@Expose
    private double balance;

	/**
	 * Kept as a long exactly as received; the class doesn't turn it into a boolean.
	 */
	@SerializedName("is-current")
	@Expose
    private long current;

	/*********************** КОНСТРУКТОРЫ ***************************************/

    //  << КОНСТРУКТОРЫ >>

	public PsgrAccount() {
		// Gives Gson and callers an empty account before the fields are filled.
		super();
	}

	/*********************** Геттеры ********************************************/

	public String getCurrencyCode() {
		return currencyCode;
	}

	public double getBalance() {
		return balance;
	}

	public long getCurrent() {
		return current;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		// Two accounts count as equal when their accountId values match, whatever their balance or
		// currency.
		PsgrAccount PsgrAccount = (PsgrAccount) o;

		if (accountId != PsgrAccount.accountId) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits of accountId together, so the result agrees with equals.
		return (int) (accountId ^ (accountId >>> 32));
	}

    /*********************** Parcel ************************************************/

	// Рисуем в объект Parcel
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here is long, string, string, double, long; reordering it without
		// changing the reading constructor to match would shift every value read back.
		out.writeLong(accountId);
		out.writeString(currencyCode);
		out.writeString(accountOpenDate);
		out.writeDouble(balance);
		out.writeLong(current);
	}

	/**
	 * Returns 0 because the parcel carries no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	// Поле с именем  статический экземпляр объект, реализующий интерфейс Parcelable.Creator
	public static final Parcelable.Creator<PsgrAccount> CREATOR = new Parcelable.Creator<PsgrAccount>() {
		// Android calls this to rebuild an account on the receiving side through the private
		// Parcel constructor.
		public PsgrAccount createFromParcel(Parcel in) {
			return new PsgrAccount(in);
		}

		public PsgrAccount[] newArray(int size) {
			return new PsgrAccount[size];
		}
	};

	// Конструктор, считывающий данные из Parcel
	private PsgrAccount(Parcel in) {
		accountId = in.readLong();
		currencyCode = in.readString();
		accountOpenDate = in.readString();
		balance = in.readDouble();
		current = in.readLong();
	}
}
