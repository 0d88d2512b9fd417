/*
 * Lets the downloader skip tiles that are no longer needed.
 */
package est.map.tileprovider;

import est.map.data.TileKey;

public interface TileDownloadGate
{

	public boolean isWanted(TileKey key);

}
