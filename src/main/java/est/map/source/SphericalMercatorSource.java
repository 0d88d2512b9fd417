/*
 * Spherical Mercator conversion between latitude/longitude and pixels at the integer level chosen
 * by clampZoom. Both directions clamp their inputs: pixels to the world square of
 * mapSizeAt(level), and degrees to the projectable range, so out-of-range values land on the edges
 * instead of failing.
 */
package est.map.source;

import android.graphics.PointF;

import est.map.data.GeoPoint;

public abstract class SphericalMercatorSource extends TileSource {
    public SphericalMercatorSource(String name, String baseUrl, int minZoom, int maxZoom, String extension, String... urls) {
        super(name, baseUrl, minZoom, maxZoom, extension, urls);
    }

    public GeoPoint pixelToGeo(float x, float y, float zoom, GeoPoint reuse) {
        int level = clampZoom(zoom);
        final double long_0 = 0;
        final double long_1 = 360.0;
        final double lat_0 = 0;
        if (reuse == null)
            reuse = new GeoPoint(0, 0);

        double mapSize = mapSizeAt(level);
        double xMax = mapSize-1;
        double yMax = mapSize-1;

        double y0 = clamp(y, 0, yMax);
        // The pixel row becomes the fraction 0.5 - y/mapSize: the middle row gives 0, and then 90
        // - 360 * atan(e^0) / pi = 90 - 90 = 0 degrees.
        double lat = lat_0 - y0 / mapSize + 0.5;
        double latDegree = 90 - 360 * Math.atan(Math.exp(-lat * (2 * Math.PI))) / Math.PI;
        double x0 = clamp(x, 0, xMax);
        double longDegree = x0 / mapSize * long_1 - (long_1 - long_0) / 2;

        reuse.set(latDegree, longDegree);

        return reuse;
    }

    public PointF projectToPixel(double latDegree, double longDegree, float zoom, PointF reuse) {
        int level = clampZoom(zoom);
        final double long_0 = 0;
        final double long_1 = 360.0;
        final double lat_0 = 0;
        if (reuse == null)
            reuse = new PointF(0, 0);

        // Clamping latitude keeps sinLatitude below 1 in magnitude, so the logarithm below never
        // divides by zero.
        latDegree = clamp(latDegree, -85.05112878, 85.05112878);
        longDegree = clamp(longDegree, -180, 180);
        int mapSize = mapSizeAt(level);

        double longitude = (longDegree - long_0) / (long_1 - long_0);
        // Longitude -180 maps to 0, 0 to 0.5 and 180 to 1 of the map width; the pixel clamp then
        // keeps 180 at mapSize - 1.
        longitude = 0.5 + longitude;

        latDegree *= Math.PI / 180;
        double sinLatitude = Math.sin(latDegree);

        double lat = 0.5 - (Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI));

        reuse.x = (float) clamp(longitude * mapSize, 0, mapSize - 1);
        reuse.y = (float) clamp((lat - lat_0) * mapSize, 0, mapSize - 1);

        return reuse;
    }
}
