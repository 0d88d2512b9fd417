/*
 * Saves a tile's bytes to a .tile file under TileStorage.directory, at the same path the loader
 * reads from. Returns what StreamUtils.copy returns, or 0 when the directory cannot be made or the
 * write fails.
 */
package est.map.tileprovider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import est.map.data.StreamUtils;
import est.map.data.TileKey;
import est.map.data.TileStorage;
import est.map.source.TileSource;

public class TileFileWriter
{

	public long writeTile(TileSource projection, TileKey key, InputStream in)
	{
		File file = new File(TileStorage.directory, projection.getTilePath(key) + ".tile");

		File directory = file.getParentFile();
		if (!directory.exists()) {
			if (!ensureDirectory(directory)) return 0;
		}

		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file.getPath()), 8192);
			return StreamUtils.copy(in, out);
		} catch (IOException e) {
			return 0;
		} finally {
			if (out != null) {
				StreamUtils.close(out);
			}
		}
	}

	private boolean ensureDirectory(File directory)
	{
		// mkdirs also returns false when another thread created the directory first, so after a
		// short wait the existence check decides.
		if (directory.mkdirs()) return true;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		return directory.exists();
	}

}
