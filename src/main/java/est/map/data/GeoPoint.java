/*
 * Mutable latitude and longitude pair. The copy constructor copies the two doubles, so a later set
 * on either point leaves the other unchanged. Values are stored as given, with no range check or
 * wrapping.
 */
package est.map.data;

/** A point on the map: latitude and longitude in degrees. */
public class GeoPoint {
    private double latitude;
    private double longitude;

    public GeoPoint(double latitude, double longitude) {
        set(latitude, longitude);
    }

    public GeoPoint(GeoPoint other) {
        this(other.latitude, other.longitude);
    }

    public void set(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
