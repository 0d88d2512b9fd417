/*
 * Checks the map controller's tile requests and touch gestures on Robolectric's host Android,
 * against the web-mercator formulas worked out in the test itself. Each test starts from a
 * controller centred on the fixed point at zoom 12 with rotation off. The tile test draws one
 * frame through a view and compares the tiles a recording provider was asked for. The gesture test
 * feeds synthetic motion events to the controller, then reads back its centre and zoom.
 */
package est.map.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import est.map.data.GeoPoint;
import est.map.data.TileKey;
import est.map.source.OsmSource;
import est.map.tileprovider.EstTileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import est.taxi.android.HostRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(HostRunner.class)
@Config(application = android.app.Application.class)
public class MapControllerTest {
    /**
     * Degrees of the map's starting centre; every expected value below is derived from this point
     * at zoom 12.
     */
    private static final double LAT = 55.7539, LON = 37.6208;

    private Activity activity;
    private MapController controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new MapController(activity);
        controller.initialize(new OsmSource(), LAT, LON, 12);
        // Rotation is switched off so the expected values can assume a north-up map while fingers
        // move.
        controller.setRotateEnabled(false);
        controller.setDensityMode(0, activity);
    }

    @Test
    public void viewAskedForTheTilesAroundItsCentre() {
        final List<TileKey> asked = new ArrayList<>();
        // The provider only records each key it is asked for and returns no drawable, so the list
        // holds the requests of one draw and nothing is fetched.
        EstTileProvider provider = new EstTileProvider(RuntimeEnvironment.getApplication(), controller.getTileSource(), null) {
            @Override
            public synchronized Drawable getTile(TileKey key) {
                asked.add(key);
                return null;
            }
        };
        // Clearing the controller's overlays first leaves this tile overlay as the only one that
        // asks the provider for tiles.
        controller.getOverlays().clear();
        controller.addOverlay(new TileOverlay(provider, 0));
        EstMapView view = new EstMapView(activity, true);
        view.setController(controller);
        view.layout(0, 0, 600, 400);

        // One draw of a 600x400 bitmap with the view laid out to the same size, so the visible
        // area is 300 px either side of the centre and 200 px above and below it.
        view.drawMap(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)), controller.snapshot());

        // the standard web-mercator pixel of the centre at zoom 12, and the tiles of the 600x400 pixels around it
        double n = 256 * Math.pow(2, 12), lat = Math.toRadians(LAT);
        // With n = 256 * 4096 = 1048576 px, cx is about 633866 and cy about 327797, that is tile
        // column 2476 and row 1280.
        double cx = (LON + 180) / 360 * n, cy = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n;
        Set<TileKey> expected = new HashSet<>();
        // The casts floor because the pixels are positive: columns 2474 to 2477 and rows 1279 to
        // 1281 here, so 12 tiles are expected.
        for (int x = (int) ((cx - 300) / 256); x <= (int) ((cx + 300) / 256); x++)
            for (int y = (int) ((cy - 200) / 256); y <= (int) ((cy + 200) / 256); y++)
                expected.add(new TileKey(12, x, y));
        assertEquals(expected, new HashSet<>(asked));
        // The size check catches a tile requested twice, which the set comparison alone would
        // hide.
        assertEquals(expected.size(), asked.size());
    }

    @Test
    public void dragPansAndPinchZooms() {
        long t = SystemClock.uptimeMillis();
        controller.handleTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        controller.handleTouch(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 200, 0));
        controller.handleTouch(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 500, 200, 0));
        controller.handleTouch(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 500, 200, 0));
        // the finger moved 200 px east: the map follows it, so the centre lies 200 px (at zoom 12) further west
        GeoPoint centre = controller.getCenter(null);
        // 200 px at zoom 12 is 200 * 360 / 1048576, about 0.0687 degrees of longitude; a
        // horizontal drag leaves the latitude as it was.
        assertEquals(LON - 200 * 360 / (256 * Math.pow(2, 12)), centre.getLongitude(), 1e-4);
        assertEquals(LAT, centre.getLatitude(), 1e-4);

        // two fingers 100 px apart spread to 200 px: the scale doubles, one zoom step per factor 1.5384615
        t += 100;
        controller.handleTouch(twoFingers(t, MotionEvent.ACTION_DOWN, 1, 300));
        // Pointer index 1 is packed into the action bits, so the event reports that the second
        // finger went down.
        controller.handleTouch(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 300));
        controller.handleTouch(twoFingers(t, MotionEvent.ACTION_MOVE, 2, 400));
        controller.handleTouch(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 400));
        controller.handleTouch(twoFingers(t, MotionEvent.ACTION_UP, 1, 400));
        // log 2 / log 1.5384615 is about 1.61, so the expected zoom is about 13.61.
        assertEquals(12 + Math.log(2) / Math.log(1.5384615384615383), controller.getZoom(), 1e-3);
        // The whole zoom level asserted here is 14, one above the integer part of the fractional
        // zoom.
        assertEquals(14, controller.getZoomLevel());
        // The pinch must not move the centre that the drag left.
        assertEquals(centre.getLongitude(), controller.getCenter(null).getLongitude(), 1e-9);
    }

    /** Finger 0 rests at (200, 200); finger 1 (if count is 2) is at (x1, 200). */
    private static MotionEvent twoFingers(long t, int action, int count, float x1) {
        // Pointer ids equal the indices, so index 1 in the pointer actions above refers to finger
        // 1.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 200 : x1;
            coords[i].y = 200;
        }
        // One event holding all fingers, with down time and event time both t; the zero and one
        // arguments are meta state, button state, x and y precision, device, edge flags, source
        // and flags.
        return MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
