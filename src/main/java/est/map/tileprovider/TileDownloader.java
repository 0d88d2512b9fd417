/*
 * Fetches tiles over HTTP on a two-thread pool, saves each response body to the tile file, and
 * hands the decoded drawable to the listener. requestTile skips keys that are already pending.
 * Each task removes its key when it finishes, so a failed tile can be requested again. A task asks
 * the gate first, so a tile that is no longer wanted by the time a thread picks it up is not
 * fetched.
 */
package est.map.tileprovider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import est.map.data.NamedThreadFactory;
import est.map.data.StreamUtils;
import est.map.data.TileKey;
import est.map.source.TileSource;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class TileDownloader
{
	private final ExecutorService executor;
	/**
	 * Keys that are queued or in progress, shared by requestTile and the worker threads and
	 * guarded by synchronizing on the list itself.
	 */
	LinkedList<TileKey> pendingTiles = new LinkedList<TileKey>();

	TileFileWriter writer;
	TileDownloadGate gate;

	String userAgent;

	TileSource projection;
	TileLoadListener listener;

	TileDownloader(Context context, TileSource projection, TileLoadListener listener, TileDownloadGate gate)
	{
		this.projection = projection;
		this.listener = listener;
		this.gate = gate;

		executor = Executors.newFixedThreadPool(2, new NamedThreadFactory(5, "inet"));
		writer = new TileFileWriter();

		WebView webView = new WebView(context);
		userAgent = webView.getSettings().getUserAgentString();

	}

	void requestTile(TileKey key)
	{
		if (null == projection) return;

		// The check and the add happen under one lock, so two callers cannot both queue the same
		// key.
		synchronized (pendingTiles) {
			if (pendingTiles.contains(key)) return;
			pendingTiles.add(key);

			DownloadTask task = new DownloadTask(key, projection);
			executor.execute(task);
		}
	}

	class DownloadTask implements Runnable
	{
		TileKey tile;
		TileSource projection;

		DownloadTask(TileKey tile, TileSource projection)
		{
			this.tile = tile;
			this.projection = projection;
		}

		@Override
		public void run()
		{
			Drawable result = download();
			// The key is released after the download whether or not it succeeded, and before the
			// listener runs.
			synchronized (pendingTiles) {
				pendingTiles.remove(tile);
			}
			if (result != null) listener.onTileLoaded(tile, result);
		}

		Drawable download()
		{
			InputStream in = null;
			BufferedOutputStream out = null;
			Drawable result = null;

			if (!gate.isWanted(tile)) return null;

			Log.w("estmap", "downloadTile " + tile + " begin");

			try {
				final String tileURLString = projection.getTileUrl(tile);
				Log.v("estmap", "downloadTile " + tile.toString() + " tileURLString=" + tileURLString);

				// A source that gives no URL for this tile means no download.
				if (TextUtils.isEmpty(tileURLString)) return null;

				DefaultHttpClient httpClient = new DefaultHttpClient();
				BasicHttpParams httpParams = new BasicHttpParams();
				// Five-second limits on both connecting and waiting for data, so a stalled server
				// does not hold a thread indefinitely.
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				HttpConnectionParams.setSoTimeout(httpParams, 5000);
				HttpGet get = new HttpGet(tileURLString);
				get.setParams(httpParams);
				get.addHeader("User-Agent", userAgent);

				HttpResponse response = httpClient.execute(get);
				Log.v("test", "downloadTile " + tile.toString() + " execute " + response.getStatusLine().getStatusCode());

				// Only status 200 with a body is decoded; any other status returns null without an
				// exception.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						in = entity.getContent();

						// The body is buffered in memory so the same bytes can be written to disk
						// and then decoded.
						final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						out = new BufferedOutputStream(byteArrayOutputStream, 8192);

						StreamUtils.copy(in, out);
						out.flush();

						final byte[] tileData = byteArrayOutputStream.toByteArray();

						final ByteArrayInputStream byteStream = new ByteArrayInputStream(tileData);
						writer.writeTile(projection, tile, byteStream);
						// The writer reads the stream to its end; reset rewinds to the start,
						// because a ByteArrayInputStream's mark defaults to 0, so decoding sees
						// the full data.
						byteStream.reset();

						result = projection.loadFromStream(byteStream);

					}
				}
			} catch (Exception e) {
				// Any failure, whether network or decoding, is only logged and leaves result null,
				// so the listener is not called.
				Log.v("estmap", "downloadTile " + tile.toString() + " Exception " + e.getMessage());
			} finally {
				StreamUtils.close(in);
				StreamUtils.close(out);
			}

			return result;
		}
	}
}
