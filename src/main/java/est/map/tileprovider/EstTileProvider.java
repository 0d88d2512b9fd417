/*
 * Serves map tiles from memory, using one cache for the current zoom level and one for the level
 * just below. Any tile that is missing or still a placeholder is requested from a TileLoader.
 * Loaded tiles come back through onTileLoaded, are stored in the cache for their zoom, and trigger
 * empty message 0 on the handler so the map can redraw. The provider also acts as the download
 * gate, approving tiles inside either cache's viewport. Tiles for any other zoom go to a cache
 * that stores nothing.
 */
package est.map.tileprovider;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import est.map.data.DrawableUtils;
import est.map.data.GeoPoint;
import est.map.data.StreamUtils;
import est.map.data.TileKey;
import est.map.source.TileSource;

import java.util.Map;

public class EstTileProvider implements TileLoadListener, TileDownloadGate
{
	EstTileCash currentCache;
	EstTileCash previousCache;
	EstTileCash garbageCache;
	public TileSource projection;

	TileLoader loader;

	Handler handler;

	int zoomLevel;


	public EstTileProvider(Context context, TileSource projection, Handler handler)
	{
		this.currentCache = new EstTileCash();
		this.previousCache = new EstTileCash();
		this.garbageCache = new EstTileCashGarbage();

		this.projection = projection;
		// The provider is passed twice: once as the listener for loaded tiles and once as the gate
		// the downloader consults.
		loader = new TileLoader(context, projection, this, this);
		this.handler = handler;
	}

	@Override
	public boolean isWanted(TileKey key)
	{
		// The garbage cache is not asked; a cache whose viewport is not yet set accepts every
		// tile.
		return currentCache.isInViewport(key) || previousCache.isInViewport(key);
	}


	public synchronized Drawable getTile(TileKey key)
	{
		final EstTileCash cash = getCacheForZoom(key.getZoom());
		Drawable result = cash.getTile(key);

		// Returns whatever is cached now, possibly null or a placeholder; the real tile arrives
		// later through onTileLoaded. Repeated requests for a key are skipped by the loader while
		// that key is pending.
		if (result == null || DrawableUtils.isPlaceholder(result)) {
			loader.requestTile(key);
		}
		return result;
	}

	synchronized EstTileCash getCacheForZoom(int zoom)
	{
		// With zoomLevel 7, zoom 7 maps to the current cache, 6 to the previous cache, and 5 or 8
		// to the garbage cache.
		if (zoom == zoomLevel) return currentCache;
		if (zoom == zoomLevel - 1) return previousCache;
		return garbageCache;
	}

	// Stores a loaded tile and notifies the handler
	@Override
	public synchronized void onTileLoaded(TileKey key, Drawable tileDrawable)
	{
		if (null == tileDrawable) return;

		EstTileCash cash = getCacheForZoom(key.getZoom());
		// The garbage cache's putTile returns false, so tiles for other zooms send no redraw
		// message.
		if (cash.putTile(key, tileDrawable, false)) {
			if (handler != null) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	public synchronized void setViewport(int capacity, Point topLeft, Point bottomRight, int zoomLevel)
	{
		EstTileCash cash = getCacheForZoom(zoomLevel);
		cash.setViewport(capacity, topLeft, bottomRight, zoomLevel);
	}

	/**
	 * Null-object cache for other zoom levels: each override stores nothing, returns null or
	 * false, and recycles nothing.
	 */
	class EstTileCashGarbage extends EstTileCash
	{
		@Override
		public Drawable remove(Object o)
		{
			return removeTile(o);
		}

		@Override
		public void setViewport(int capacity, Point topLeft, Point bottomRight, int zoomLevel)
		{
			//do nothing
		}

		@Override
		public Drawable getTile(TileKey key)
		{
			return null;
		}

		@Override
		public boolean putTile(TileKey key, Drawable drawable, boolean fresh)
		{
			return false;
		}

		@Override
		public boolean containsTile(TileKey key)
		{
			return false;
		}

		@Override
		public void clear()
		{
			//do nothing
		}

		@Override
		public Drawable removeTile(Object o)
		{
			return null;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<TileKey, Drawable> entry)
		{
			return false;
		}
	}

	public synchronized void clearCaches()
	{
		currentCache.clear();
		previousCache.clear();
	}

	public synchronized void setZoom(int zoomLevel)
	{
		// A stored level of 0 is treated as the first call, and both caches are cleared whatever
		// the new level is.
		if (this.zoomLevel == 0) {
			clearCaches();
		} else if (this.zoomLevel != zoomLevel) {
			// From 5 to 6, the cache holding level 5 becomes previous, which now means level 5.
			// The old previous cache, holding level 4, is cleared and reused as current.
			if (zoomLevel == this.zoomLevel + 1) { // step up - swap roles
				EstTileCash tmp = currentCache;
				currentCache = previousCache;
				previousCache = tmp;
				currentCache.clear();
			} else if (zoomLevel == this.zoomLevel - 1) { // step down - swap roles
				EstTileCash tmp = currentCache;
				currentCache = previousCache;
				previousCache = tmp;
				previousCache.clear();
			} else { // step more than 1 level
				currentCache.clear();
				previousCache.clear();
			}
		}
		this.zoomLevel = zoomLevel;
	}


	/**
	 * Returns true only if every tile between the two corners is in currentCache, checked row by
	 * row and stopping at the first miss. The zoomLevel argument does not choose which cache is
	 * checked.
	 */
	public boolean isAreaCached(GeoPoint NWpoint, GeoPoint SEpoint, int zoomLevel)
	{
		final TileSource p = projection;

		final PointF NW = p.projectToPixel(NWpoint.getLatitude(), NWpoint.getLongitude(), zoomLevel, null);
		final PointF SE = p.projectToPixel(SEpoint.getLatitude(), SEpoint.getLongitude(), zoomLevel, null);

		final Point NWT = p.toTileCoords((int) NW.x, (int) NW.y, null);
		final Point SET = p.toTileCoords((int) SE.x, (int) SE.y, null);

		// Tile count per axis at this zoom, for example 8 at zoom 3; it is passed to
		// StreamUtils.wrap with each index.
		final int odd = 1 << zoomLevel;

		// One key is reused for every lookup and reset with set, so no key is allocated per tile.
		final TileKey buffer = new TileKey(zoomLevel, 0, 0);

		for (int y = NWT.y; y <= SET.y; y++) {
			for (int x = NWT.x; x <= SET.x; x++) {
				buffer.set(StreamUtils.wrap(x, odd), StreamUtils.wrap(y, odd));

				if (!currentCache.containsTile(buffer)) {
					return false;
				}
			}
		}
		return true;
	}
}
