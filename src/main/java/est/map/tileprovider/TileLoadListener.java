package est.map.tileprovider;

import android.graphics.drawable.Drawable;

import est.map.data.TileKey;

/**
 * Called from worker threads, so implementations must synchronize themselves.
 */
public interface TileLoadListener
{
	/**
	 * On tile load.
	 *
	 * @param key          the key/index of the loaded tile
	 * @param tileDrawable the Drawable containing the image just loaded
	 */
	public void onTileLoaded(TileKey key, Drawable tileDrawable);

}
