package est.map.view;

import android.graphics.PointF;

import est.map.data.GeoPoint;

public class MapProjector {
    public MapController mapController;
    public float offsetY;

    // Projects at the fixed base zoom level 17
    public PointF toPixels(double x, double y, PointF pointF) {
        return this.mapController.getProjection().toPixels(x, y, 17.0f, pointF);
    }

    public PointF toPixels(GeoPoint geoPoint, PointF pointF) {
        return toPixels(geoPoint.getLongitude(), geoPoint.getLatitude(), pointF);
    }

    // Converts base-zoom pixels to pixels at the current zoom level
    public PointF toZoomPixels(PointF pointF, PointF pointF2) {
        if (pointF2 == null) {
            pointF2 = new PointF();
        }
        float pow = (float) Math.pow(2.0d, 17 - this.zoom);
        pointF2.set(pointF.x / pow, pointF.y / pow);
        return pointF2;
    }

    public void setBounds(GeoPoint geoPoint, GeoPoint geoPoint2) {
        this.topLeft = geoPoint;
        this.bottomRight = geoPoint2;
        this.topLeftPixels = this.mapController.getProjection().toPixels(geoPoint.getLongitude(), geoPoint.getLatitude(), this.zoom, null);
        this.bottomRightPixels = this.mapController.getProjection().toPixels(geoPoint2.getLongitude(), geoPoint2.getLatitude(), this.zoom, null);
    }
    public GeoPoint topLeft;
    public GeoPoint bottomRight;

    public PointF bottomRightPixels;
    public PointF topLeftPixels;
    public int zoom;
    public float scale;
    public float width;
    public float height;
    public float offsetX;
    public float angle;
    public double centerX;
    public double centerY;
}
