/*
 * Ellipsoidal Mercator tile source for zoom 2 to 17 with four server templates; getTileUrl
 * replaces the path-style URL from TileSource by formatting a randomly picked template, filling
 * its %s slots with x, y and zoom in that order.
 */
package est.map.source;

import est.map.data.TileKey;

public class YandexSource extends EllipsoidalMercatorSource {
    public YandexSource() {
        super("Yandex", "Yandex-map", 2, 17, ".png",
                "http://vec01.maps.yandex.net/tiles?l=map&v=2.26.0&x=%s&y=%s&z=%s&lang=ru-RU",
                "http://vec02.maps.yandex.net/tiles?l=map&v=2.26.0&x=%s&y=%s&z=%s&lang=ru-RU",
                "http://vec03.maps.yandex.net/tiles?l=map&v=2.26.0&x=%s&y=%s&z=%s&lang=ru-RU",
                "http://vec04.maps.yandex.net/tiles?l=map&v=2.26.0&x=%s&y=%s&z=%s&lang=ru-RU"
        );
    }

    public String getTileUrl(TileKey key) {
        return String.format(pickServerUrl(), key.getX(), key.getY(), key.getZoom());
    }
}
