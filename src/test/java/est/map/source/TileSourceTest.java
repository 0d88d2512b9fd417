/*
 * Checks four tile sources. Each one must project a point to pixels at zoom 12 and back within
 * 1e-4 degrees. OSM must match the spherical web-mercator formula, and Yandex must match its
 * ellipsoid form within half a pixel. Tile URLs must follow the ServerSetting.PROPERTY system
 * property, which is cleared after each test because it is shared by the whole JVM.
 */
package est.map.source;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import est.connection.ServerSetting;
import est.map.data.GeoPoint;
import est.map.data.TileKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import est.taxi.android.HostRunner;
import org.robolectric.annotation.Config;

@RunWith(HostRunner.class)
@Config(application = android.app.Application.class)
public class TileSourceTest {

    @After
    public void clearServer() {
        // The property would otherwise leak into other tests in the same JVM.
        System.clearProperty(ServerSetting.PROPERTY);
    }

    @Test
    public void pointProjectedToPixelsAndBackForEachSource() {
        TileSource[] sources = {new OsmSource(), new TopoTileSource(), new GoogleSatelliteSource(), new YandexSource()};
        for (TileSource source : sources) {
            PointF px = source.projectToPixel(55.7539, 37.6208, 12, null);
            GeoPoint back = source.pixelToGeo(px.x, px.y, 12, null);
            // source.name is the assertion message, so a failure names the source.
            assertEquals(source.name, 55.7539, back.getLatitude(), 1e-4);
            assertEquals(source.name, 37.6208, back.getLongitude(), 1e-4);
        }
        // the standard web-mercator pixel (spherical) and its WGS84-ellipsoid form (Yandex)
        double n = 256 * Math.pow(2, 12);
        double lat = Math.toRadians(55.7539);
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n;
        PointF osm = new OsmSource().projectToPixel(55.7539, 37.6208, 12, null);
        // x = (lon + 180) / 360 * n. For 37.6208 and n = 1048576 this is about 633,866 pixels.
        assertEquals((37.6208 + 180) / 360 * n, osm.x, 0.5);
        assertEquals(y, osm.y, 0.5);
        // es is the ellipsoid eccentricity times sin(lat). It makes the y formula differ slightly
        // from the spherical one above.
        double es = 0.0818191908426 * Math.sin(lat);
        double yEllipsoid = (1 - Math.log(Math.tan(Math.PI / 4 + lat / 2) * Math.pow((1 - es) / (1 + es), 0.0818191908426 / 2)) / Math.PI) / 2 * n;
        assertEquals(yEllipsoid, new YandexSource().projectToPixel(55.7539, 37.6208, 12, null).y, 0.5);
    }

    @Test
    public void tileUrlsGoToTheServerSetting() {
        TileKey key = new TileKey(3, 4, 2);
        // With the property unset, OSM builds its URL from its own public host.
        System.clearProperty(ServerSetting.PROPERTY);
        assertEquals("http://tile.openstreetmap.org/3/4/2.png", new OsmSource().getTileUrl(key));
        // With the property set, each source builds its own path and query under this base.
        System.setProperty(ServerSetting.PROPERTY, "http://127.0.0.1:9");
        assertEquals("http://127.0.0.1:9/3/4/2.png", new TopoTileSource().getTileUrl(key));
        assertEquals("http://127.0.0.1:9/kh/v=146&x=4&y=2&z=3", new GoogleSatelliteSource().getTileUrl(key));
        assertEquals("http://127.0.0.1:9/tiles?l=map&v=2.26.0&x=4&y=2&z=3&lang=ru-RU", new YandexSource().getTileUrl(key));
    }
}
