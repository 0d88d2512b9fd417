/*
 * Holds the device part of a check, four strings and a nullable boxed Long, filled by Gson and
 * parceled for passing between Android components. The strings are written and read in declaration
 * order. The Long is preceded by a one-byte marker because Parcel has no nullable long.
 * writeToParcel and the private constructor must keep this byte layout identical.
 */
package app.auth.Responses.Check;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FiscalizationDeviceInfo implements Parcelable{
    @SerializedName("kkt_reg_number")
    @Expose
    private String kktRegNumber;
    @SerializedName("fiscal_document_sign")
    @Expose
    private String fiscalDocumentSign;
    @SerializedName("fiscal_drive_number")
    @Expose
    private String fiscalDriveNumber;
    @SerializedName("kkt_address")
    @Expose
    private String kktAddress;
    /**
     * Boxed so that a value absent from the JSON stays null instead of becoming 0.
     */
    @SerializedName("fiscal_document_number")
    @Expose
    private Long fiscalDocumentNumber;

    @Override
    public void writeToParcel(Parcel dest, int i) {

        dest.writeString(kktRegNumber);
        dest.writeString(fiscalDocumentSign);
        dest.writeString(fiscalDriveNumber);
        dest.writeString(kktAddress);
        // presence flag keeps reading aligned when the number is missing
        if (fiscalDocumentNumber!=null){
            dest.writeByte((byte) 1);
            dest.writeLong(fiscalDocumentNumber);
        } else {
            dest.writeByte((byte) 0);
        }

        }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FiscalizationDeviceInfo> CREATOR = new Parcelable.Creator<FiscalizationDeviceInfo>() {
        @Override
        public FiscalizationDeviceInfo createFromParcel(Parcel in) {
            return new FiscalizationDeviceInfo(in);
        }

        @Override
        public FiscalizationDeviceInfo[] newArray(int size) {
            return new FiscalizationDeviceInfo[size];
        }
    };

    private FiscalizationDeviceInfo(Parcel in) {
        this.kktRegNumber = in.readString();
        this.fiscalDocumentSign = in.readString();
        this.fiscalDriveNumber = in.readString();
        this.kktAddress = in.readString();
        // A marker of 1 means a long follows. A marker of 0 means nothing else was written, so
        // reading a long then would consume bytes that are not there.
        this.fiscalDocumentNumber = in.readByte() == 1 ? in.readLong() : null;
    }

}
