/*
 * Holds a list of Landing objects and carries it through a Parcel or Java serialization.
 * writeToParcel writes the whole list with writeList, and CREATOR rebuilds an instance through the
 * private Parcel constructor, which reads it back into a new ArrayList in written order.
 */
package est.taxi.android.models.promo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused"})
public class Landings implements Parcelable, Serializable {
    private List<Landing> landings;

    private Landings(Parcel source) {
        landings = new ArrayList<>();
        source.readList(landings, getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(landings);
    }

    // Starts with an empty mutable list rather than null, so getLandings never returns null for
    // instances built this way.
    public Landings() {
        landings = new ArrayList<>();
    }

    // Stores the caller's list reference as is, so later changes to that list show through
    // getLandings.
    public Landings(List<Landing> landings) {
        this.landings = landings;
    }

    /**
     * @return list of landings
     */
    public List<Landing> getLandings() {
        return landings;
    }

    public String toString() {
        return "FLandingList{" +
                "mLandings=" + landings +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }



    // createFromParcel and newArray just forward to readItem and newItemArray.
    public static final Creator<Landings> CREATOR = new Creator<Landings>() {
        @Override
        public Landings createFromParcel(Parcel source) {
            return readItem(source);
        }

        @Override
        public Landings[] newArray(int size) {
            return newItemArray(size);
        }

        public Landings readItem(Parcel source) {
            return new Landings(source);
        }

        public Landings[] newItemArray(int size) {
            return new Landings[size];
        }
    };
}
