/*
 * Converts latitude and longitude into map pixel coordinates through the tile source of the
 * attached MapController. Points are first projected at the fixed base zoom 17, and normalizePixel
 * then scales them to the current integer zoom. setEndpoints instead projects a pair of GeoPoints
 * directly at the current zoom and caches both the points and their pixels. The other public
 * fields hold view state that callers read and write directly.
 */
package est.map.view;

import android.graphics.PointF;

import est.map.data.GeoPoint;

public class MapProjector {
    public MapController projection;
    public float mapTilt;

    // Projects at the fixed base zoom level 17
    public PointF projectCoords(double lat, double lng, PointF pointF) {
        return this.projection.getTileSource().projectToPixel(lat, lng, 17.0f, pointF);
    }

    public PointF projectPoint(GeoPoint geoPoint, PointF pointF) {
        return projectCoords(geoPoint.getLatitude(), geoPoint.getLongitude(), pointF);
    }

    // Converts base-zoom pixels to pixels at the current zoom level
    public PointF normalizePixel(PointF pointF, PointF pointF2) {
        if (pointF2 == null) {
            pointF2 = new PointF();
        }
        // The divisor is 2^(17 - zoom). At zoom 15 it is 4, so base pixel x=1000 becomes 250; at
        // zoom 18 it is 0.5, so the value doubles.
        float pow = (float) Math.pow(2.0d, 17 - this.zoom);
        pointF2.set(pointF.x / pow, pointF.y / pow);
        return pointF2;
    }

    public void setEndpoints(GeoPoint geoPoint, GeoPoint geoPoint2) {
        this.startPoint = geoPoint;
        this.endPoint = geoPoint2;
        // These pixels use the current zoom, not base 17, so they must not be passed through
        // normalizePixel again.
        this.startPixel = this.projection.getTileSource().projectToPixel(geoPoint.getLatitude(), geoPoint.getLongitude(), this.zoom, null);
        this.endPixel = this.projection.getTileSource().projectToPixel(geoPoint2.getLatitude(), geoPoint2.getLongitude(), this.zoom, null);
    }
    public GeoPoint startPoint;
    public GeoPoint endPoint;

    public PointF endPixel;
    public PointF startPixel;
    public int zoom;
    public float mapScale;
    public float mapWidth;
    public float mapHeight;
    public float mapRotation;
    public float angle;
    public double lat;
    public double lng;
}
