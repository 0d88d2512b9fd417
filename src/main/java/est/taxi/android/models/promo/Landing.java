/*
 * A promo landing page (title, subtitle, image name and content) that screens can pass as a
 * Parcelable; it also implements Serializable. The parcel constructor has to read the fields in
 * the same order that writeToParcel writes them, or they land in the wrong fields.
 */
package est.taxi.android.models.promo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Landing implements Parcelable, Serializable {
    private String title;
    private String subtitle;
    private String imageName;
    private LandingContent content;

    /*
      Creates Landing from parcel object
     */
    private Landing(Parcel source) {
        // Reads in the order title, subtitle, image name, content, matching writeToParcel.
        title = source.readString();
        subtitle = source.readString();
        imageName = source.readString();
        // Uses this class's loader to find LandingContent's creator. A null content is written as
        // null and read back as null.
        content = source.readParcelable(getClass().getClassLoader());
    }

    public Landing(String title, String subtitle, String imageName, LandingContent content) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageName = imageName;
        this.content = content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(imageName);
        dest.writeParcelable(content, flags);
    }

    public static final Parcelable.Creator<Landing> CREATOR = new Parcelable.Creator<Landing>() {
        @Override
        public Landing createFromParcel(Parcel source) {
            return new Landing(source);
        }

        @Override
        public Landing[] newArray(int size) {
            return new Landing[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImageName() {
        return imageName;
    }

    public LandingContent getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Landing{" +
                "mTitle='" + title + '\'' +
                ", mSubtitle='" + subtitle + '\'' +
                ", mImageName='" + imageName + '\'' +
                ", mContent=" + content +
                '}';
    }
}
