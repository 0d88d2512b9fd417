/*
 * Wraps a list of LandingContentItem so the list can travel in a Parcel or through Java
 * serialization. writeToParcel writes the list with writeList, and CREATOR rebuilds an instance
 * through the private Parcel constructor, which reads the list back into a fresh ArrayList in the
 * same order.
 */
package est.taxi.android.models.promo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class LandingContent implements Parcelable, Serializable {
    private List<LandingContentItem> items;

    /*
      Creates Landing Content from parcel object
     */
    private LandingContent(Parcel source) {
        items = new ArrayList<>();
        // Uses this class's class loader to resolve the element types while reading entries back
        // in the order writeToParcel wrote them.
        source.readList(items, getClass().getClassLoader());
    }

    public LandingContent(List<LandingContentItem> items) {
        this.items = items;
    }

    public List<LandingContentItem> getItems() {
        return items;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.items);
    }


    /**
     * readItem and newItemArray do the actual work; createFromParcel and newArray only forward to
     * them.
     */
    public static final Parcelable.Creator<LandingContent> CREATOR =
            new Parcelable.Creator<LandingContent>() {

                @Override
                public LandingContent createFromParcel(Parcel source) {
                    return readItem(source);
                }

                @Override
                public LandingContent[] newArray(int size) {
                    return newItemArray(size);
                }

                public LandingContent readItem(Parcel source) {
                    return new LandingContent(source);
                }

                public LandingContent[] newItemArray(int size) {
                    return new LandingContent[size];
                }
            };

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public String toString() {
        return "LandingContent{" +
                "mLandingContentItemsList=" + items +
                '}';
    }
}
