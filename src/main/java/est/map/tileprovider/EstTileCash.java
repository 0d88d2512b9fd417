/*
 * Holds tile drawables in least-recently-used order and recycles the bitmap of each tile removed
 * through removeTile. The provider sets a viewport rectangle and zoom for each cache. When an
 * insertion pushes the size past the capacity, tiles outside that viewport are evicted before the
 * least recently used one. The tile methods take a read-write lock, but removeTile takes none and
 * relies on its callers.
 */
package est.map.tileprovider;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import est.map.data.TileKey;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EstTileCash extends LinkedHashMap<TileKey, Drawable>
{
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	Rect viewport = null;
	int zoom = 0;

	private int capacity;

	public EstTileCash(int capacity)
	{
		// The true flag turns on access order, so each get moves a tile to the end of iteration
		// and the eldest entry is the least recently used one.
		super(capacity + 2, 0.1f, true);
		this.capacity = capacity;
	}

	public EstTileCash()
	{
		this(9);
	}

	@Override
	public Drawable remove(Object key)
	{
		// Plain removals go through removeTile so the tile's bitmap is recycled as well.
		return removeTile(key);
	}

	/**
	 * The capacity given here replaces the constructor's and takes effect at the next insertion
	 * that exceeds it. The corners are in the same units as TileKey x and y, inclusive on both
	 * ends, and are copied into a reused Rect.
	 */
	public void setViewport(int capacity, Point topLeft, Point bottomRight, int zoomLevel)
	{
		lock.readLock().lock();
		try {
			this.capacity = capacity;
			if (null == viewport) viewport = new Rect();
			viewport.left = topLeft.x;
			viewport.top = topLeft.y;
			viewport.right = bottomRight.x;
			viewport.bottom = bottomRight.y;
			this.zoom = zoomLevel;
		} finally {
			lock.readLock().unlock();
		}
	}

	public Drawable getTile(TileKey tile)
	{
		lock.readLock().lock();
		try {
			final Drawable result = get(tile);
			return result;
		} finally {
			lock.readLock().unlock();
		}
	}

	public boolean putTile(TileKey tile, Drawable tileDrawable, boolean freshTile)
	{
		if (null == tileDrawable) {
			return false;
		}

		lock.writeLock().lock();
		try {
			put(tile, tileDrawable);
		} finally {
			lock.writeLock().unlock();
		}
		return true;
	}

	public boolean isInViewport(TileKey key)
	{
		// A null viewport means none has been set, so every tile counts as wanted. Otherwise the
		// zoom must match and the bounds are inclusive: with left 3 and right 5, an x of 5 is
		// inside and an x of 6 is not.
		if (viewport == null) return true;
		if (zoom != key.getZoom()) return false;

		final int x = key.getX();
		final int y = key.getY();
		return (x >= viewport.left && x <= viewport.right
				&& y >= viewport.top && y <= viewport.bottom);
	}

	public boolean containsTile(TileKey key)
	{
		lock.readLock().lock();
		try {
			return containsKey(key);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void clear()
	{
		lock.writeLock().lock();
		try {
			Iterator<TileKey> iterator;

			// A fresh iterator is taken on each pass because removeTile changes the map and
			// invalidates the old one. Removing one key at a time lets every bitmap be recycled
			// before the final super.clear.
			for (iterator = keySet().iterator(); !isEmpty(); iterator = keySet().iterator()) {
				final TileKey key = iterator.next();
				removeTile(key);
			}
			super.clear();
		} finally {
			lock.writeLock().unlock();
		}
	}

	public Drawable removeTile(Object key)
	{
		// Recycling frees the bitmap's pixels, so a removed drawable must not be drawn again by
		// anyone still holding it.
		Drawable tileDrawable = super.remove(key);
		if (tileDrawable instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) tileDrawable;
			Bitmap b = bd.getBitmap();
			if (b != null) {
				b.recycle();
			}
		}
		return tileDrawable;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<TileKey, Drawable> eldest)
	{
		// evict tiles outside the viewport first; only if none exist, evict the eldest one
		while (size() > capacity) {
			if (null != viewport) {
				boolean inOut = true;
				// Scans in access order and removes the first tile whose zoom differs or that lies
				// outside the rectangle, then rechecks the size. The break is needed because the
				// iterator is invalid after the removal.
				for (final Iterator<TileKey> iterator = keySet().iterator(); iterator.hasNext(); ) {
					final TileKey key = iterator.next();
					final int x = key.getX();
					final int y = key.getY();
					if (zoom == key.getZoom() && x >= viewport.left && x <= viewport.right && y >= viewport.top && y <= viewport.bottom)
						continue;

					removeTile(key);
					inOut = false;
					break;
				}
				if (!inOut) continue;
			}
			// This is reached only when no tile lies outside the viewport, or no viewport is set.
			// It removes the least recently used entry once and stops, even if the size is still
			// over capacity.
			final TileKey key = eldest.getKey();
			Log.w("estmap", "removeEldestEntry BAD " + key);
			removeTile(key);
			break;
		}
		// Returns false because eviction has already happened through removeTile; letting
		// LinkedHashMap drop the entry itself would bypass removeTile.
		return false;
	}
}
