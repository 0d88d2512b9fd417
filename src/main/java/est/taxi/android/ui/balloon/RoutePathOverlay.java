/*
 * Draws a route on the map as a two-tone line built from a list of locations. setLocations
 * replaces the stored points with latitude and longitude pairs and leaves the route empty for
 * fewer than two. draw projects the points to the screen once and caches them. It then walks them
 * from last to first and adds to a Path only the stretches whose bounding box touches the visible
 * map bounds. The path is stroked twice, first as a wide dark line and then as a narrower light
 * line on top.
 */
package est.taxi.android.ui.balloon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;

import est.map.view.MapProjector;
import est.taxi.android.log.Logger;
import est.taxi.android.utils.ErrorReporter;

import java.util.ArrayList;

/**
 * Maps path overlay
 * 
 */
public class RoutePathOverlay extends BaseOverlay {
	
	/**
	 * Route points, with latitude in x and longitude in y.
	 */
	private ArrayList<PointF> points;
	
	/**
	 * Projected points in the same order as points, filled on the first draw after reset and
	 * reused by later draws.
	 */
	private ArrayList<PointF> screenPoints;
	
	public Paint paint2 = new Paint();

	private final Path path = new Path();
	
	/**
	 * The reused Path and scratch points avoid allocating new objects on every frame.
	 */
	private final PointF scratchPoint = new PointF();
	private final PointF scratchPoint2 = new PointF();
	
	/**
	 * Bounding box of the points since the last drawn vertex, tested against the visible bounds.
	 */
	private final RectF dirtyRect = new RectF();
	
	
	public RoutePathOverlay(Context context) {
		super(context);
		
		paint2.setAntiAlias(true);
		paint2.setStrokeWidth(10.0f);
		paint2.setStrokeCap(Paint.Cap.ROUND);
		paint2.setStrokeJoin(Paint.Join.ROUND);
		paint2.setStyle(Paint.Style.STROKE);
		
		reset();
	}

	public void reset() {
		points = new ArrayList<PointF>();
		screenPoints = new ArrayList<PointF>();
	}
	

	public void setLocations(ArrayList<Location> locations){	
		
		reset();
		
		// Null input or fewer than two locations leaves both lists empty, so draw returns at once.
		if(locations == null || locations.size() < 2)
			return;
		
		Logger.debug("anddr", "path added "+locations.size()+" items");
		
		try{
			
			for(Location location : locations) 
				points.add(new PointF(Double.valueOf(location.getLatitude()).floatValue(), Double.valueOf(location.getLongitude()).floatValue()));
			
		}catch(Exception e){		
			ErrorReporter.report(contextRef.get(), e);
			// Any failure while converting clears the partial list, so no route is drawn.
			points.clear();
		}
	}

	
	@Override
	public void draw(Canvas canvas, MapProjector projector) {
		
		final int size = points.size();
		
		if(size < 2)
			return;
			
		// Projection happens only once; the cache is emptied only by reset.
		if(screenPoints.size() == 0){
			for (PointF point : points) 
				screenPoints.add(projector.projectCoords(point.x, point.y, null));	
		}
		
        // Visible bounds in the same projected space as screenPoints.
        PointF p1 = projector.projectPoint(projector.startPoint, null);
        PointF p2 = projector.projectPoint(projector.endPoint, null);
        RectF mapBounds = new RectF(p1.x, p1.y, p2.x, p2.y);
    
        final Path path = this.path;
        
        path.rewind();
        PointF lastNormalizedPoint = null;
        
        PointF previousRealPoint = screenPoints.get(size - 1);
        dirtyRect.set(previousRealPoint.x, previousRealPoint.y, previousRealPoint.x, previousRealPoint.y);
        
        // Each step pairs realPoint with the point after it in the list, since the loop runs from
        // the end toward the start.
        for (int i = size - 2; i >= 0; i--) {
                final PointF realPoint = screenPoints.get(i);

                /*
                 * if we are outside mapBounds, but we just came in skip, and remove
                 * lastNormalizedPoint so we don't draw a redundant point
                 */
                dirtyRect.union(realPoint.x, realPoint.y);
                if (RectF.intersects(mapBounds, dirtyRect) == false) {
                        // Nulling this makes the next visible stretch start a new subpath with
                        // moveTo, instead of drawing a line across the hidden stretch.
                        lastNormalizedPoint = null;
                } else {

                        if (lastNormalizedPoint == null) {
                                // The result lives in scratchPoint, so the code below updates its
                                // fields in place rather than replacing it.
                                lastNormalizedPoint = projector.normalizePixel(previousRealPoint, scratchPoint);
                                final float screenDx = (lastNormalizedPoint.x - projector.startPixel.x);
                                final float screenDy = (lastNormalizedPoint.y - projector.startPixel.y);

                                path.moveTo(screenDx, screenDy);
                        }

                        // Manhattan distance below: a move of (0.4, 0.5) sums to 0.9, which is not
                        // more than 1, so it is skipped, and dirtyRect keeps growing from the last
                        // drawn vertex.
                        PointF normalizedPoint = projector.normalizePixel(realPoint, scratchPoint2);

                        /*
                         * don't draw too densely, because it can be slow if a
                         * zoom makes the lines very long
                         */
                        if (Math.abs(normalizedPoint.x - lastNormalizedPoint.x) + Math.abs(normalizedPoint.y - lastNormalizedPoint.y) > 1) {
                                final float screenDx = (normalizedPoint.x - projector.startPixel.x);
                                final float screenDy = (normalizedPoint.y - projector.startPixel.y);

                                path.lineTo(screenDx, screenDy);
                                lastNormalizedPoint.x = normalizedPoint.x;
                                lastNormalizedPoint.y = normalizedPoint.y;

                                // Restart the bounding box at the new vertex so the next
                                // visibility test covers only the following stretch.
                                dirtyRect.set(realPoint.x, realPoint.y, realPoint.x, realPoint.y);
                        }
                }
                previousRealPoint = realPoint;
        }        
        
        // Both strokes share one path. A 10 px dark line under a 7 px light one leaves a 1.5 px
        // dark edge on each side.
        paint2.setStrokeWidth(10f);
        paint2.setColor(0xFF325E20);
		canvas.drawPath(path, paint2);	
		
        paint2.setStrokeWidth(7f);
        paint2.setColor(0xFF84CD68);
		canvas.drawPath(path, paint2);	
	}
	

	@Override
	protected Bitmap createBitmap() {
		// no image needed
		return null;
	}
	
	@Override
	protected Bitmap createSecondaryBitmap() {
		// no image needed
		return null;
	}
}
