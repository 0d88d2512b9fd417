/*
 * Tile source settings (display name, zoom range, extension, storage prefix, server list) on top
 * of Projection, plus helpers that decode tile images and build tile paths and URLs. The decoders
 * return null instead of throwing when no image can be produced.
 */
package est.map.source;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import est.connection.ServerSetting;
import est.map.data.DrawableUtils;
import est.map.data.TileKey;

import java.io.File;
import java.io.InputStream;
import java.util.Random;

public abstract class  TileSource extends Projection {
    public String name;
    public int minZoom;
    public int maxZoom;
    public String extension;

    public int flags = 0;
    public String baseUrl;
    public String[] urls;

    public TileSource(String name, String baseUrl, int minZoom, int maxZoom, String extension, String... urls) {
        this.name = name;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.extension = extension;
        this.baseUrl = baseUrl;
        this.urls = urls;
    }

    public Drawable loadFromFile(String pathName)
    {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel with no alpha, half the memory of the default
            // ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
            if (bitmap != null)
                return new DrawableUtils(bitmap);
            // the file could not be decoded, so it is removed
            try {
                File file = new File(pathName);
                file.delete();
            } catch (Throwable e) { }
        } catch (OutOfMemoryError error)
        {
            // Running out of memory yields null after requesting a collection, so callers must
            // handle a missing tile.
            System.gc();
        }

        return null;
    }
    public String getTilePath(TileKey key) {
        // For baseUrl "Mapnik", zoom 5, x 10, y 12 and ".png" this gives "Mapnik/5/10/12.png".
        return baseUrl + "/" + key.getZoom() + "/" + key.getX() + "/" + key.getY() + extension;
    }

    public Drawable loadFromStream (InputStream stream)
    {
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap != null)
                return new DrawableUtils(bitmap);
        } catch (OutOfMemoryError error)
        {
            System.gc();
        }
        return null;
    }

    private final Random random = new Random();
    public String getTileUrl(TileKey key) {
        return pickServerUrl() + key.getZoom() + "/" + key.getX() + "/" + key.getY() + extension;
    }
    /**
     * An empty urls array makes nextInt throw IllegalArgumentException.
     */
    public String pickServerUrl() { return ServerSetting.url(urls[random.nextInt(urls.length)]); }
    public int clampZoom(float zoom) {
        final float endpoint = 0.49f;
        // Adding 0.49 and then truncating rounds up only above .51: 3.5 gives 3 and 3.52 gives 4.
        // Any value reaching past maxZoom returns maxZoom, and nothing raises values below
        // minZoom.
        return zoom + endpoint > maxZoom ? maxZoom : (int)(zoom + endpoint);
    }
}
