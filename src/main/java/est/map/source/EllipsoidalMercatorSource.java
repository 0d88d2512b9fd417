/*
 * Converts between latitude/longitude and pixel positions for an ellipsoidal Mercator tiling.
 * Longitude maps linearly onto a world width of 256 * 2^zoom pixels, while latitude goes through a
 * formula that pixelToGeo inverts with a series in sin(2u) to sin(8u).
 */
package est.map.source;

import android.graphics.PointF;

import est.map.data.GeoPoint;

public class EllipsoidalMercatorSource extends TileSource {
    public EllipsoidalMercatorSource(String name, String baseUrl, int minZoom, int maxZoom, String extension, String... urls) {
        super(name, baseUrl, minZoom, maxZoom, extension, urls);
    }

    public PointF projectToPixel(double latDegrees, double longDegrees, float zoom, PointF reuse) {
        final double e = 0.0818191908426;
        // clampZoom returns an int, so zoom becomes a whole level capped at maxZoom before both
        // axes use it.
        zoom = clampZoom(zoom);
        if (reuse == null)
            reuse = new PointF(0, 0);

        double latDegree = clamp(latDegrees, -85.05112878, 85.05112878);
        double longDegree = clamp(longDegrees, -180, 180);

        double lat = latDegree * Math.PI / 180;
        double ts = Math.tan(lat / 2 + Math.PI / 4) / Math.pow(Math.tan(Math.asin(Math.sin(lat) * e) / 2 + Math.PI / 4), e);

        // Longitude 0 gives ((0 + 180) / 360) * 256 * 2^zoom, the horizontal middle of the world.
        reuse.x = (float)(((longDegree + 180)/360) * (256 * Math.pow(2, zoom)));
        reuse.y = (float)( (20037508.342789 - Math.log(ts) * 6378137) * 53.5865938 /  Math.pow(2, 23 - zoom) );
        return reuse;
    }

    public GeoPoint pixelToGeo(float x, float y, float zoom, GeoPoint reuse) {
        zoom = clampZoom(zoom);

        if (reuse == null)
            reuse = new GeoPoint(0, 0);



        double u = Math.PI / 2 - 2 * Math.atan(1/Math.exp ((20037508.342789 - y * Math.pow(2, 23 - zoom) / 53.5865938)/6378137));

        double latDegree = (u + 0.00335655146887969 * Math.sin(2*u) + 0.00000657187271079536 * Math.sin(4*u)+ 0.00000001764564338702 * Math.sin(6*u)+ 0.00000000005328478445 * Math.sin(8*u)) * 180 / Math.PI;
        double longDegree = ((x * 360.0) / (256 * Math.pow(2, zoom))) - 180;
        // Only the upper side wraps: an x past the world width yields more than 180 degrees and is
        // shifted back by 360.
        if (longDegree > 180)
            longDegree = longDegree -360;
        reuse.set(latDegree, longDegree);
        return reuse;
    }
}
