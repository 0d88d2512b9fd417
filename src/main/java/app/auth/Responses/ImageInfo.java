/*
 * Immutable holder for an image's id, type, url and title. The values are set once in the
 * constructor and exposed only through getters, with no JSON or parcel mapping.
 */
package app.auth.Responses;

import app.auth.ImageType;

public class ImageInfo
{
    private long id;

    public long getId() {return id;}
    private ImageType imageType;
    public ImageType getImageType() { return imageType;}

    private String url;
    public String getUrl() {return url;}

    private String title;
    public String getTitle() { return title;}

    public ImageInfo(long id, ImageType imageType, String url, String title)
    {
        this.id = id;
        this.imageType = imageType;
        this.url = url;
        this.title = title;
    }
}
