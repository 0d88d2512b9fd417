package app.auth.Responses.Check;

import android.os.Parcel;
import android.os.Parcelable;

// The "options" of a fiscal receipt (CheckDetails); no field of it is read by the app
public class Options implements Parcelable {

    public Options() {
    }

    private Options(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<Options> CREATOR = new Creator<Options>() {
        @Override
        public Options createFromParcel(Parcel in) {
            return new Options(in);
        }

        @Override
        public Options[] newArray(int size) {
            return new Options[size];
        }
    };
}
