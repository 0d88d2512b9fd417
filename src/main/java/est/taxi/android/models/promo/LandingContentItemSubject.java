/*
 * Models one subject under a landing item: an id, title, image URL, description, crt value, a
 * last-posted string, a link and a list of tag strings. It travels in a Parcel through
 * writeToParcel and CREATOR, whose private constructor reads fields in the same order they are
 * written, or through Java serialization. Tags start empty and grow through addTag, which skips
 * duplicates, or are replaced wholesale by setTags.
 */
package est.taxi.android.models.promo;

import android.os.Parcel;
import android.os.Parcelable;

import est.taxi.android.log.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class LandingContentItemSubject implements Parcelable, Serializable {
    private int id;
    private String title;
    private String imageUrl;
    private String description;
    private double crt;
    private String lastTimePosted;
    private String url;
    private List<String> tags;

    /**
     * creates {@link LandingContentItemSubject} item from Parcelable
     *
     * @param source parceable object
     */
    private LandingContentItemSubject(Parcel source) {
        id = source.readInt();
        title = source.readString();
        imageUrl = source.readString();
        description = source.readString();
        crt = source.readDouble();
        lastTimePosted = source.readString();
        url = source.readString();
        tags = new ArrayList<>();
        // Tags are read into a new ArrayList in the order written, resolved with this class's
        // class loader.
        source.readList(tags, getClass().getClassLoader());
    }


    /**
     * Takes no tags; the list always starts empty and mutable so addTag can append at once.
     */
    public LandingContentItemSubject(int id, String title, String imageUrl, String description, double crt, String lastTimePosted
            , String url) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.description = description;
        this.crt = crt;
        this.lastTimePosted = lastTimePosted;
        this.url = url;
        this.tags = new ArrayList<>();
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Replaces the list reference itself; later addTag calls append to the list passed here, so
     * that list must support add.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * Linear scan using equals, so each add costs time proportional to the tag count; an exact
     * duplicate returns before anything is added or logged, so adding the same tag twice leaves
     * one copy.
     */
    void addTag(String tag) {
        for (String t : tags) {
            if (t.equals(tag)) {
                return;
            }
        }
        tags.add(tag);
        // Logs the new tag count after each successful add, such as 3 after the third distinct
        // tag.
        Logger.debug("Size", String.valueOf(tags.size()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order id, title, image URL, description, crt, last-posted, url, tags must stay
        // identical to the read order in the private constructor.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeString(description);
        dest.writeDouble(crt);
        dest.writeString(lastTimePosted);
        dest.writeString(url);
        dest.writeList(tags);
    }

    /**
     * createFromParcel and newArray only forward to readItem and newItemArray, which do the work.
     */
    public static final Parcelable.Creator<LandingContentItemSubject> CREATOR = new
            Parcelable.Creator<LandingContentItemSubject>() {
                @Override
                public LandingContentItemSubject createFromParcel(Parcel source) {
                    return readItem(source);
                }

                @Override
                public LandingContentItemSubject[] newArray(int size) {
                    return newItemArray(size);
                }

                public LandingContentItemSubject readItem(Parcel source) {
                    return new LandingContentItemSubject(source);
                }

                public LandingContentItemSubject[] newItemArray(int size) {
                    return new LandingContentItemSubject[size];
                }
            };

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public double getCrt() {
        return crt;
    }

    public String getLastTimePosted() {
        return lastTimePosted;
    }

    /**
     * Besides setTags, this is the only setter; the other fields keep their constructor values.
     */
    public void setLastTimePosted(String lastTimePosted) {
        this.lastTimePosted = lastTimePosted;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "LandingContentItemSubject{" +
                "mId=" + id +
                ", mTitle='" + title + '\'' +
                ", mImageUrl='" + imageUrl + '\'' +
                ", mDescription='" + description + '\'' +
                ", mCrt=" + crt +
                ", mLastTimePosted='" + lastTimePosted + '\'' +
                ", mUrl='" + url + '\'' +
                '}';
    }
}
