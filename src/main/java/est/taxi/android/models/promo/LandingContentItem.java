/*
 * Models one landing entry: a title, subtitle, image name, a numeric crt value and a list of
 * LandingContentItemSubject entries. writeToParcel writes the fields in a fixed order and the
 * private Parcel constructor, reached through CREATOR, reads them back in that same order, so the
 * two must change together. Equality and hash code depend on the title alone, so two items with
 * the same title but different subjects count as equal in sets and maps.
 */
package est.taxi.android.models.promo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class LandingContentItem implements Parcelable, Serializable {
    private String title;
    private String subtitle;
    private String imageName;
    private Double crt;
    private List<LandingContentItemSubject> subjects;

    /*
    Creates Landing Content Item from parcel object
     */

    private LandingContentItem(Parcel source){
        // Read order must match writeToParcel exactly: three strings, one double, then the subject
        // list; any mismatch shifts every later read.
        title = source.readString();
        subtitle = source.readString();
        imageName = source.readString();
        // The double read from the parcel is boxed into the Double field, so an item rebuilt from
        // a parcel always has a non-null crt.
        crt = source.readDouble();
        subjects = new ArrayList<>();
        source.readList(subjects, getClass().getClassLoader());
    }

    /**
     * Package-private, so only code in the promo package can build items directly; the subject
     * list is stored by reference, not copied.
     */
    LandingContentItem(String title, String subtitle, String imageName, Double crt,
                               List<LandingContentItemSubject> subjects) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageName = imageName;
        this.crt = crt;
        this.subjects = subjects;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.imageName);
        dest.writeDouble(this.crt);
        dest.writeList(this.subjects);
    }

    public static final Parcelable.Creator<LandingContentItem> CREATOR =
            new Parcelable.Creator<LandingContentItem>() {

                @Override
                public LandingContentItem createFromParcel(Parcel source) {
                    return readItem(source);
                }

                @Override
                public LandingContentItem[] newArray(int size) {
                    return newItemArray(size);
                }

                public LandingContentItem readItem(Parcel source) {
                    return new LandingContentItem(source);
                }

                public LandingContentItem[] newItemArray(int size) {
                    return new LandingContentItem[size];
                }
            };

    public String getTitle() {
        return title;
    }

    public String getImageName() {
        return imageName;
    }

    public Double getCrt() {
        return crt;
    }

    public List<LandingContentItemSubject> getSubjects() {
        return subjects;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity check first, then a type check that also rejects null, since instanceof is
        // false for null.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof LandingContentItem)) {
            return false;
        }

        LandingContentItem item = (LandingContentItem) obj;
        // Only titles are compared; subtitle, image name, crt and subjects are ignored.
        return this.title.equals(item.getTitle());
    }

    @Override
    public int hashCode() {
        // Built from the title only, matching equals; 31 * 17 is the constant 527, so a title "a"
        // with hash 97 gives 624.
        return 31 * 17 + this.title.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subjects appear through the list's own toString, which calls each subject's toString.
     */
    public String toString() {
        return "LandingContentItem{" +
                "mTitle='" + title + '\'' +
                ", mSubtitle='" + subtitle + '\'' +
                ", mImageName='" + imageName + '\'' +
                ", mCrt=" + crt +
                ", mSubjectsList=" + subjects +
                '}';
    }
}
