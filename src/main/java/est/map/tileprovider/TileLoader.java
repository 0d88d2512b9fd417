/*
 * Loads tiles from their .tile files on a five-thread pool and passes the decoded drawables to the
 * listener. A missing or undecodable file is handed to a TileDownloader. Its results come back
 * through this class's onTileLoaded and are forwarded the same way. Keys that are already pending
 * are skipped.
 */
package est.map.tileprovider;

import android.content.Context;
import android.graphics.drawable.Drawable;

import est.map.data.NamedThreadFactory;
import est.map.data.TileKey;
import est.map.data.TileStorage;
import est.map.source.TileSource;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TileLoader implements TileLoadListener
{
	private final ExecutorService executor;
	LinkedList<TileKey> pendingTiles = new LinkedList<TileKey>();

	TileDownloader downloader;

	TileSource projection;
	TileLoadListener listener;

	TileLoader(Context context, TileSource projection, TileLoadListener listener, TileDownloadGate gate)
	{
		this.projection = projection;
		this.listener = listener;

		executor = Executors.newFixedThreadPool(5, new NamedThreadFactory(5, "files"));
		downloader = new TileDownloader(context, projection, this, gate);
	}

	void requestTile(TileKey key)
	{
		if (null == this.projection) return;

		synchronized (pendingTiles) {
			if (pendingTiles.contains(key)) return;
			pendingTiles.add(key);

			LoadTask task = new LoadTask(key);
			executor.execute(task);
		}
	}

	@Override
	public void onTileLoaded(TileKey key, Drawable tileDrawable)
	{
		if (null != tileDrawable) {
			listener.onTileLoaded(key, tileDrawable);
		}
	}

	class LoadTask implements Runnable
	{
		TileKey tile;

		LoadTask(TileKey tile)
		{
			this.tile = tile;
		}

		@Override
		public void run()
		{
			Drawable result = loadFromFile();

			// The key is freed once the file attempt ends, even if a download was started; the
			// downloader keeps its own pending list.
			synchronized (pendingTiles) {
				pendingTiles.remove(tile);
			}

			if (result != null) listener.onTileLoaded(tile, result);

		}

		Drawable loadFromFile()
		{
			File file = new File(TileStorage.directory, projection.getTilePath(tile) + ".tile");

			boolean needToDownload = false;
			boolean exists = file.exists();
			Drawable drawable = null;
			if (exists) {
				try {
					drawable = projection.loadFromFile(file.getPath());
				} catch (Exception e) {
					// An unreadable file is fetched again, and drawable stays null.
					needToDownload = true;
				}
			} else if (projection.flags != 2) needToDownload = true;

			// For a missing file, a download is requested unless the source's flags equal 2. A
			// downloaded tile arrives later through onTileLoaded, not as this method's return
			// value.
			if (needToDownload) {
				downloader.requestTile(tile);
			}
			return drawable;
		}
	}
}
