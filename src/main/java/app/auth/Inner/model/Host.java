/*
 * Network endpoint made of an IP string and a TCP port, filled either by Gson from the ip and
 * port-tcp keys or by the setters, and passed between Android components as a Parcel.
 */
package app.auth.Inner.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Host implements Parcelable {

    public Host() {}

    @SerializedName("ip")
    @Expose
    private String ip;

    /**
     * The JSON key port-tcp differs from the field name, so the annotation supplies it.
     */
    @SerializedName("port-tcp")
    @Expose
    private int port;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeInt(port);
    }

    /**
     * Reads ip then port, the same order writeToParcel writes them.
     */
    private Host(Parcel in) {
        ip = in.readString();
        port = in.readInt();
    }

    public static final Creator<Host> CREATOR = new Creator<Host>() {
        @Override
        public Host createFromParcel(Parcel in) {
            return new Host(in);
        }

        @Override
        public Host[] newArray(int size) {
            return new Host[size];
        }
    };
}
