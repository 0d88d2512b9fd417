/*
 * Base for map projections over square tiles of tileSize pixels, with the world size doubling per
 * level; subclasses supply the pixel and geographic conversions.
 */
package est.map.source;

import android.graphics.Point;
import android.graphics.PointF;

import est.map.data.GeoPoint;

public abstract class Projection {
    public int tileSize = 256;

    double clamp(double number, double min, double max) { return Math.min(Math.max(number, min), max); }

    /**
     * With 256-pixel tiles, level 3 gives 256 << 3 = 2048 pixels.
     */
    public int mapSizeAt(int level) { return tileSize << level; }

    public double groundResolution(double latitude, int level) {
        latitude = clamp(latitude, -85.05112878, 85.05112878);
        return (2* Math.PI * 6378137 * Math.cos(latitude * Math.PI / 180)) / mapSizeAt(level);
    }

    public abstract GeoPoint pixelToGeo(float x, float y, float zoom, GeoPoint reuse);
    public abstract PointF projectToPixel(double latDegree, double longDegree, float zoom, PointF reuse);

    public Point toTileCoords(int x, int y, Point reuse) {
        if (reuse == null) {
            reuse = new Point();
        }
        // Integer division floors non-negative pixels: pixel 700 lies in tile 2.
        reuse.x = x / tileSize;
        reuse.y = y / tileSize;
        return reuse;
    }
}
