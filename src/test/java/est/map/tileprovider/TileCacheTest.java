package est.map.tileprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import est.map.data.TileKey;
import est.map.data.TileStorage;
import est.map.source.OsmSource;
import est.map.source.TileSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import est.taxi.android.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StandInServers;
import stubs.TileStandIn;

@RunWith(HostRunner.class)
@Config(application = android.app.Application.class)
public class TileCacheTest {
    /**
     * Each test gets a new folder, and JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServers servers;
    private final TileSource source = new OsmSource();
    private final BlockingQueue<Drawable> loaded = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        servers = StandInServers.start();
        // directory is a static field, so each test's loaders write into that test's folder.
        TileStorage.directory = folder.getRoot();
    }

    @After
    public void stop() {
        servers.stop();
    }

    private TileLoader newLoader() {
        // The callback sends every tile to the queue. The last argument returns true for every
        // key.
        return new TileLoader(RuntimeEnvironment.getApplication(), source, (key, tile) -> loaded.add(tile), key -> true);
    }

    private File fileOf(TileKey key) {
        // The cache file is the source's tile path plus ".tile", under the storage root.
        return new File(folder.getRoot(), source.getTilePath(key) + ".tile");
    }

    @Test
    public void tileDownloadedOnceThenReadFromTheFileCache() throws Exception {
        TileKey key = new TileKey(12, 2476, 1280);
        // The request counter is static and kept across tests, so only the difference is checked.
        int before = TileStandIn.requests.get();

        newLoader().requestTile(key);
        Drawable downloaded = loaded.poll(10, TimeUnit.SECONDS);
        assertNotNull(downloaded);
        assertEquals(256, ((BitmapDrawable) downloaded).getBitmap().getWidth());
        assertTrue(fileOf(key).length() > 0);

        // A new loader shares no instance state with the first one, so this tile must come from
        // the file the first download wrote.
        newLoader().requestTile(key);
        Drawable cached = loaded.poll(10, TimeUnit.SECONDS);
        assertNotNull(cached);
        assertEquals(256, ((BitmapDrawable) cached).getBitmap().getHeight());
        assertEquals(1, TileStandIn.requests.get() - before);
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        TileKey key = new TileKey(3, 8, 0); // column 8 lies outside the 8x8 grid of zoom 3: the server answers 404
        int before = TileStandIn.requests.get();
        TileLoader loader = newLoader();

        loader.requestTile(key);
        // Nothing is delivered on failure, so the test polls instead. It waits until the server
        // has seen the request, then until the downloader's pending set empties, with a 10-second
        // limit for both.
        long end = System.currentTimeMillis() + 10000;
        while (TileStandIn.requests.get() == before && System.currentTimeMillis() < end) Thread.sleep(20);
        while (!loader.downloader.pendingTiles.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);

        assertEquals(1, TileStandIn.requests.get() - before);
        assertTrue(loader.downloader.pendingTiles.isEmpty());
        assertFalse(fileOf(key).exists());
        // A failed download delivers no tile to the callback.
        assertTrue(loaded.isEmpty());
    }
}
