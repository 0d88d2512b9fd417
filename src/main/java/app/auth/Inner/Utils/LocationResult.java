/*
 * Immutable outcome of LocationProvider.locate; only its own package can build one, and latitude
 * and longitude mean something only when isFound is true.
 */
package app.auth.Inner.Utils;

public class LocationResult {

    private final boolean found;
    private final double latitude;
    private final double longitude;

    LocationResult(boolean found, double latitude, double longitude) {
        this.found = found;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean isFound() {
        return found;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
