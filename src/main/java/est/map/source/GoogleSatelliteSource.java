/*
 * Satellite tile source for zoom 2 to 22 with four server templates; getTileUrl fills a randomly
 * picked template's three %s slots with x, y and zoom, in that order.
 */
package est.map.source;

import est.map.data.TileKey;

public class GoogleSatelliteSource extends SphericalMercatorSource {
    public GoogleSatelliteSource() {
        super("Google Satelite", "Google-Sat", 2, 22, ".png",
                "http://khm0.google.ru/kh/v=146&x=%s&y=%s&z=%s",
                "http://khm1.google.ru/kh/v=146&x=%s&y=%s&z=%s",
                "http://khm2.google.ru/kh/v=146&x=%s&y=%s&z=%s",
                "http://khm3.google.ru/kh/v=146&x=%s&y=%s&z=%s"
                );
    }
    public String getTileUrl(TileKey key) {
        return String.format(pickServerUrl(), key.getX(), key.getY(), key.getZoom());
    }
}
