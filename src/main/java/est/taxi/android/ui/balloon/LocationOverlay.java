/*
 * Shows the device location as a pin with a shaded circle whose radius follows the location
 * accuracy. draw paints the circle and, on its first run, projects the stored coordinates into
 * anchorPoint. drawClipped centres the pin on that point and sets the tap area, so the pin appears
 * only after draw has run once. Coordinates come from setLocation, and the pin image is loaded
 * once in the constructor.
 */
package est.taxi.android.ui.balloon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;

import est.map.view.MapProjector;
import est.taxi.android.R;

public class LocationOverlay extends BaseOverlay {
	
	
	private Bitmap pinBitmap;
	/**
	 * Latitude in x and longitude in y. The same point is reused across setLocation calls.
	 */
	private PointF location;
	
	private NinePatchDrawable pinDrawable;
	private Bitmap accuracyBitmap;
	private Bitmap shadowBitmap;
	private Bitmap ringBitmap;
	
	private String label = "пр-т Образцовый, 5";
	/**
	 * Projected pixel of location, null until the first draw.
	 */
	private PointF anchorPoint;
	private PointF screenPoint = new PointF();
	private Paint fillPaint = new Paint();
	private Paint strokePaint = new Paint();
	private Matrix pinMatrix = new Matrix();
	/**
	 * Accuracy taken from the Location, in meters, used for the circle radius.
	 */
	private float accuracy = 0;
	
	
	public LocationOverlay(Context context, Location loc) {
		super(context);
		anchorPoint = null;
		initPaints();
		setLocation(loc);
		pinBitmap = createBitmap();
	}
	
	private void initPaints(){
		paint.setAntiAlias(true);
		paint.setDither(true);
		
		fillPaint.setAntiAlias(true);
		// A translucent fill and a darker translucent outline. Both circles share the same centre
		// and radius.
		fillPaint.setColor(0x0f000000);
		fillPaint.setStyle(Paint.Style.FILL);
		
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(0x3f000000);
		strokePaint.setStyle(Paint.Style.STROKE);		
	}

	@Override
	public void draw(Canvas canvas, MapProjector projector) {
		if(location == null){
			return;
		}
		if(anchorPoint == null){
			// Projected only on the first draw and reused afterwards.
			anchorPoint = projector.projectCoords(location.x, location.y, null);
		}
		
		projector.normalizePixel(anchorPoint, screenPoint);

		PointF startPixel = projector.startPixel;
		
		// accuracy circle: a constant radius in meters gives a radius in pixels
		// depending on the current zoom and latitude
		float pixelsPerLatitude = (float)projector.projection.getTileSource().groundResolution(location.x, projector.zoom);
		// Divides the accuracy by the ground resolution for this latitude and zoom. For example,
		// an accuracy of 30 over a resolution of 2 gives a radius of 15 pixels.
		float radiusInPixels = accuracy / pixelsPerLatitude;
		
		canvas.drawCircle(screenPoint.x - startPixel.x, screenPoint.y - startPixel.y, radiusInPixels, fillPaint);
		canvas.drawCircle(screenPoint.x - startPixel.x, screenPoint.y - startPixel.y, radiusInPixels, strokePaint);
	}
	
	@Override
	public void drawClipped(Canvas canvas, MapProjector projector, Rect clipRect) {
		// Nothing is drawn until draw has projected the location.
		if(anchorPoint == null){
			return;
		}
		
		PointF p = new PointF();
		projector.normalizePixel(anchorPoint, p);
		
		// if inside visible region...
		RectF visibleRect = new RectF(projector.startPixel.x, projector.startPixel.y, projector.endPixel.x, projector.endPixel.y);
		if(visibleRect.contains(p.x, p.y)){
			PointF stretchedScreen = new PointF();
			stretchedScreen.x = (p.x - projector.startPixel.x) * projector.angle; 
			stretchedScreen.y = (p.y - projector.startPixel.y) * projector.angle;

			// The pin is centred on the point, and its whole box becomes the tap target.
			pinMatrix.setTranslate(-pinBitmap.getWidth() / 2, -pinBitmap.getHeight() / 2);
			setHitRect(new Rect((int)stretchedScreen.x - pinBitmap.getWidth() / 2, 
					 (int)stretchedScreen.y - pinBitmap.getHeight() / 2,
					 (int)stretchedScreen.x + pinBitmap.getWidth() / 2, 
					 (int)stretchedScreen.y + pinBitmap.getHeight() / 2));
			pinMatrix.postTranslate(stretchedScreen.x, stretchedScreen.y);
			
			canvas.drawBitmap(pinBitmap, pinMatrix, paint);
			if(this.isSelected()){
                // createSecondaryBitmap returns null here, so a selected pin draws nothing more.
                accuracyBitmap = createSecondaryBitmap();
				if(accuracyBitmap != null){
					canvas.drawBitmap(accuracyBitmap, pinMatrix, paint);		
				}
			}else{
				if(ringBitmap != null){

				}
				if(accuracyBitmap != null){

				}
				if(shadowBitmap != null && !shadowBitmap.isRecycled()){

				}
				pinDrawable = null;
			}		
		}
	}

	
	public void setLocation(Location loc){
		if(location == null){
			this.location = new PointF();
		}
		// Reuses the existing point, and latitude and longitude are narrowed to float.
		location.x = (float)loc.getLatitude();
		location.y = (float)loc.getLongitude();
		accuracy = loc.getAccuracy();
	}
	

	@Override
	protected Bitmap createBitmap() {
		// Returns the pin already loaded unless it is missing or recycled; otherwise it takes the
		// pin from the shared cache.
		if(pinBitmap != null && !pinBitmap.isRecycled()){
			return pinBitmap;
		}
		return loadBitmap(R.drawable.ic_location_pin);
	}

	
	@Override
	protected Bitmap createSecondaryBitmap() {
		return null;
	}
}
