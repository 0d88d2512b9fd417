/*
 * Draws tiles from a tile provider for the area between the projector's endpoints, at proj.zoom
 * minus a fixed offset, so an offset layer shows coarser tiles drawn larger. draw finds the tile
 * range, reports it to the provider, then draws outward from the center tile in rings. drawTile
 * fetches each tile and places it in level pixels.
 */
package est.map.view;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import est.map.data.StreamUtils;
import est.map.data.TileKey;
import est.map.source.TileSource;
import est.map.tileprovider.EstTileProvider;

public class TileOverlay extends Overlay
{
	public TileOverlay(EstTileProvider p,int zo)
	{
		tileProvider=p;
		zoomOffset=zo;
	}

	int zoomOffset=0;

	EstTileProvider tileProvider;

	protected final Point minTile = new Point();
	protected final Point maxTile = new Point();
	private final Rect tileRect = new Rect();


	@Override
	public void draw(Canvas canvas, MapProjector proj)
	{
		boolean hideInterpolatedTiles = false;
		// A coarser layer is hidden once the provider reports the area cached at the exact level;
		// its tiles are still requested in drawTile.
		if(zoomOffset>0)
		if(tileProvider.isAreaCached(proj.startPoint, proj.endPoint, proj.zoom))
			hideInterpolatedTiles=true;

		TileSource gi=tileProvider.projection;

		PointF ststR = gi.projectToPixel(proj.startPoint.getLatitude(), proj.startPoint.getLongitude(), proj.zoom-zoomOffset, null);
		PointF edpR = gi.projectToPixel(proj.endPoint.getLatitude(), proj.endPoint.getLongitude(), proj.zoom-zoomOffset, null);

		gi.toTileCoords((int)ststR.x,(int)ststR.y, minTile);
		gi.toTileCoords((int)edpR.x,(int)edpR.y, maxTile);

		int boundsInTiles = 1 << proj.zoom;

		int marksSize=((maxTile.y-minTile.y)+1)*((maxTile.x-minTile.x)+1);

		tileProvider.setViewport(marksSize,minTile,maxTile,proj.zoom-zoomOffset);

		int[] visitationMarks=new int[marksSize];

		// tile grid algorithm
		//center starting point
		int w=maxTile.x-minTile.x+1;
		int h=maxTile.y-minTile.y+1;

		// Marks are 0 for not drawn, 1 for drawn this pass and 2 for drawn earlier. Only tiles
		// beside a 2 are drawn, and 1s become 2s after the pass, so each pass adds one ring. In a
		// 3x3 grid the center comes first, then its four side neighbours, then the corners, and a
		// pass that draws nothing ends the loop.
		visitationMarks[(h/2)*w+w/2]=2;
		drawTile(StreamUtils.wrap((w/2)+minTile.x,boundsInTiles),StreamUtils.wrap((h/2)+minTile.y,boundsInTiles),proj.zoom-zoomOffset, canvas, (int)ststR.x,(int)ststR.y,hideInterpolatedTiles);

		boolean done=true;
		//spreading out
		while(done)
		{
		done = false;
		for(int y = minTile.y; y <= maxTile.y; y++)
			{
				for (int x = minTile.x; x<= maxTile.x; x++)
				{
					int lx=x-minTile.x;
					int ly=y-minTile.y;
					int lay=ly*w;

					if(visitationMarks[lay+lx]==2) continue;

					boolean nextToMarked=isTileMarked(visitationMarks,lx - 1,      ly,     w,h)
					  ||isTileMarked(visitationMarks,lx,       ly - 1, w,h)
					  ||isTileMarked(visitationMarks,lx + 1,   ly,     w,h)
					  ||isTileMarked(visitationMarks,lx,       ly + 1, w,h);

					  if(nextToMarked)
					  {
						visitationMarks[lay+lx]=1;
						drawTile(StreamUtils.wrap(x,boundsInTiles),StreamUtils.wrap(y,boundsInTiles),proj.zoom-zoomOffset, canvas, (int)ststR.x,(int)ststR.y,hideInterpolatedTiles);
						done=true;
					  }
				}
			}

			if(done)
			{
				//tiles drawn in this pass become marked for the next one
				for(int i=0;i<marksSize;i++) if(visitationMarks[i]==1) visitationMarks[i]=2;
			}
		}
	}

	/**
	 * Neighbours outside the w by h grid count as not drawn.
	 */
	boolean isTileMarked(int[] marks, int x, int y, int sx, int sy)
	{
		if(x<0) return false;
		if(y<0) return false;
		if(x>=sx) return false;
		if(y>=sy) return false;
		return marks[y*sx+x]==2;
	}



	void drawTile(int col, int row, int zoom, Canvas c, int vX, int vY,boolean skip) {
		Drawable drawable = tileProvider.getTile(new TileKey(zoom,col, row));

		if (skip)
			return;

		if(drawable==null)return;

		// Coarser tiles are drawn 2 or 4 times as large, and the origin is scaled to match: offset
		// 1, col 5, vX 1200 places the tile at 5*512 - 2400 = 160.
		int multFactor = 1;
		if (zoomOffset == 1)
			multFactor = 2;
		if (zoomOffset == 2)
			multFactor = 4;

			int w = 256 * multFactor;

        if (drawable != null) {
            int x = col * w;
            int y = row * w;

            tileRect.set(x, y, x + w, y + w);
            tileRect.offset(-vX*multFactor,
                    -vY*multFactor);


            drawable.setBounds(tileRect);
            drawable.draw(c);
        }
    }
}
