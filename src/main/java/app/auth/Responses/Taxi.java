/*
 * Describes one taxi service entry from JSON: city, settlement and taxi names and ids, an
 * is-default flag kept as an int, and a list of Host objects. Gson fills it through the hyphenated
 * serialized names and the public no-arg constructor. Getters and setters let callers read or
 * replace each field. It also parcels itself between Android components, with writeToParcel and
 * the private constructor walking the fields in the same order.
 */
package app.auth.Responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.auth.Inner.model.Host;

import java.util.List;

public class Taxi implements Parcelable {

    @Expose
    @SerializedName("city-name")
    private String cityName;

    @Expose
    @SerializedName("taxi-name")
    private String taxiName;

    @Expose
    @SerializedName("settlement-name")
    private String settlementName;

    /**
     * Null when the JSON has no "hosts"; writeList and readArrayList preserve that null.
     */
    @Expose
    @SerializedName("hosts")
    private List<Host> hosts = null;

    /**
     * Kept as the raw int from JSON; nothing here turns it into a boolean, so callers decide which
     * values mean default.
     */
    @Expose
    @SerializedName("is-default")
    private int isDefault;

    @Expose
    @SerializedName("settlement-id")
    private long settlementId;

    @Expose
    @SerializedName("city-id")
    private long cityId;

    @Expose
    @SerializedName("taxi-id")
    private long taxiId;

    /**
     * Needed for building an entry outside of parceling, since the Parcel constructor is private.
     */
    public Taxi(){}

    private Taxi(Parcel in) {
        cityName = in.readString();
        taxiName = in.readString();
        settlementName = in.readString();
        // readArrayList returns a new ArrayList, so the restored list is a separate instance from
        // the one written.
        hosts = in.readArrayList(Host.class.getClassLoader());
        isDefault = in.readInt();
        settlementId = in.readLong();
        cityId = in.readLong();
        taxiId = in.readLong();
    }

    public static final Creator<Taxi> CREATOR = new Creator<Taxi>() {
        @Override
        public Taxi createFromParcel(Parcel in) {
            return new Taxi(in);
        }

        @Override
        public Taxi[] newArray(int size) {
            return new Taxi[size];
        }
    };

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getTaxiName() {
        return taxiName;
    }

    public void setTaxiName(String taxiName) {
        this.taxiName = taxiName;
    }

    public String getSettlementName() {
        return settlementName;
    }

    public void setSettlementName(String settlementName) {
        this.settlementName = settlementName;
    }

    public List<Host> getHosts() {
        return hosts;
    }

    /**
     * Stores the passed list itself, so later changes the caller makes to that list show up here.
     */
    public void setHosts(List<Host> hosts) {
        this.hosts = hosts;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public long getSettlementId() {
        return settlementId;
    }

    public void setSettlementId(long settlementId) {
        this.settlementId = settlementId;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public long getTaxiId() {
        return taxiId;
    }

    public void setTaxiId(long taxiId) {
        this.taxiId = taxiId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(cityName);
        dest.writeString(taxiName);
        dest.writeString(settlementName);
        // The order mirrors the Parcel constructor: three strings, the host list, the int flag,
        // then three longs.
        dest.writeList(hosts);
        dest.writeInt(isDefault);
        dest.writeLong(settlementId);
        dest.writeLong(cityId);
        dest.writeLong(taxiId);

    }
}
