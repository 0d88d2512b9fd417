/*
 * Draws a map marker at a fixed geographic point and, while the overlay is selected, a text
 * balloon built on the fly above it. drawClipped projects the point once, skips drawing outside
 * the viewport and positions the marker through the shared matrix. createSecondaryBitmap then
 * shifts that same matrix further so the balloon lines up over the marker. The marker, tail and
 * balloon background are loaded lazily and reloaded when missing or recycled.
 */
package est.taxi.android.ui.balloon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;

import est.map.view.MapController;
import est.map.view.MapProjector;
import est.taxi.android.R;
import est.taxi.android.utils.AppUtils;
import est.taxi.android.utils.BitmapUtils;

/**
 * An overlay that draws a marker and, when selected, a text balloon above it.
 * 
 */
public class TextBalloonOverlay extends BaseOverlay {
	
	private Location location;
	private String text;

	/** The GeoPoint to which the balloon is anchored. */
	private PointF geoPoint;
	/**
	 * Shared between the marker and balloon draws; createSecondaryBitmap post-translates it, so it
	 * must run after the marker is drawn.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * Projected on the first draw and reused afterwards.
	 */
	private PointF screenPoint = null;
	
	private Bitmap textBalloonBitmap;

	/* Balloon bitmaps */
	private Bitmap bodyBitmap;
	private Bitmap tailBitmap;
	
	private NinePatchDrawable balloonDrawable;
	private int zoomLevel;

	/**
	 * Creates the {@link BaseOverlay}.
	 * 
	 * @param location
	 *            the geographical location for the balloon.
	 * @param text
	 *            the text shown in the balloon.
	 */
	public TextBalloonOverlay(Context context, 
			Location location, String text) {
		super(context);

		this.location = location;
		this.text = text;
		// Set the geographical coordinates of the balloon
		setLocation(location);
		// Configure the Paint-object used for rendering
		initPaint();
	}

	private void initPaint() {
		// Initialize the Paint-object
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	@Override
	public void drawClipped(final Canvas canvas, final MapProjector projection, final Rect clipRect) {
		
		if (screenPoint == null)
			screenPoint = projection.projectCoords(geoPoint.x, geoPoint.y, null);
		
		PointF normScreenPoint = new PointF();
		projection.normalizePixel(screenPoint, normScreenPoint);
		
		RectF viewport = new RectF(projection.startPixel.x, projection.startPixel.y,  projection.endPixel.x, projection.endPixel.y);
		// Points outside the visible pixel range are not drawn and leave the hit rectangle
		// unchanged.
		if (viewport.contains (normScreenPoint.x, normScreenPoint.y)) {
			
			PointF point = new PointF();
			// The offset from the viewport's start pixel, scaled by projection.angle, gives canvas
			// coordinates.
			point.x = (normScreenPoint.x - projection.startPixel.x) * projection.angle; 
			point.y = (normScreenPoint.y - projection.startPixel.y) * projection.angle;
			
			zoomLevel = projection.zoom;
			
			createBitmap();
			// Above zoom 11 the marker's bottom centre sits on the point and a tap rectangle is
			// set. For example, a 40x60 marker at (100,200) is drawn from (80,140) with a hit rect
			// from 80,140 to 120,200. At lower zooms the marker is centred on the point.
			if (zoomLevel > 11) {
				matrix.setTranslate(-bodyBitmap.getWidth() / 2, -bodyBitmap.getHeight());
				setHitRect(new Rect((int)point.x - bodyBitmap.getWidth() / 2, (int)point.y - bodyBitmap.getHeight(), 
						(int)point.x + bodyBitmap.getWidth() / 2, (int)point.y));
			} else {
				matrix.setTranslate(-bodyBitmap.getWidth() / 2, -bodyBitmap.getHeight() / 2);
			}
			
			matrix.postTranslate(point.x, point.y);
			canvas.drawBitmap(bodyBitmap, matrix, paint);
			
			if (isSelected()) {
				
				// A new balloon bitmap is built on every draw while the overlay is selected.
				textBalloonBitmap = createSecondaryBitmap();
				if (textBalloonBitmap != null)
					canvas.drawBitmap(textBalloonBitmap, matrix, paint);
				
			} else {
				
				if (textBalloonBitmap != null) {
					
				}
				
				if (tailBitmap != null) {
					if (tailBitmap.isRecycled()) {
						
					}
				} else {
					
				}
				
				// Dropping the drawable forces it to be fetched again the next time the balloon is
				// shown.
				balloonDrawable = null;
				
			}
			
		}
		
	}

	public void setLocation(Location location) {
		if (this.geoPoint == null)
			this.geoPoint = new PointF();
		// x holds latitude and y longitude, the order in which projectCoords receives them.
		this.geoPoint.x = (float) location.getLatitude();
		this.geoPoint.y = (float) location.getLongitude();
	}

	protected int getBodyVariant() {
		return 0;
	}

	@Override protected Bitmap createBitmap() {
		
		/*
		 * Load balloon bitmaps if necessary
		 */
		if (zoomLevel == 12)
			bodyBitmap = loadBitmap(getBodyVariant());

		if (bodyBitmap == null || bodyBitmap.isRecycled())
			bodyBitmap = loadBitmap(getBodyVariant());

		return bodyBitmap;
	}

	@Override
	protected Bitmap createSecondaryBitmap() {
		
		/*
		 * Load balloon bitmaps if necessary
		 */
		if (tailBitmap == null || tailBitmap.isRecycled())
			tailBitmap = loadBitmap(R.drawable.bg_balloon_tail_black);
		
		if (balloonDrawable == null) {
			Resources res = contextRef.get().getResources();
			balloonDrawable = (NinePatchDrawable)res.getDrawable(R.drawable.bg_balloon_black);
		}
		
		Rect textSize = new Rect();
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(AppUtils.dpToPx(contextRef.get(), 16));
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setShadowLayer(1, 1, 1, Color.BLACK);
		paint.getTextBounds(text, 0, text.length(), textSize);
	    
	    // Calculate bitmap size
	    int w = Math.abs(textSize.right - textSize.left);
	    int h = Math.abs(textSize.bottom - textSize.top);
	    // Adds 4 dp of padding on each side, matching the text's x offset, and 10 dp of height.
	    w = w + AppUtils.dpToPx(contextRef.get(), 8);
	    h = h + AppUtils.dpToPx(contextRef.get(), 10);
	    // Falls back to 1x1 so the bitmap is never created with a zero or negative size.
	    if (!(w > 0 && h > 0)) {
			w = 1;
			h = 1;
		}
	    
	    Bitmap bitmap = BitmapUtils.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas bitmapCanvas = new Canvas(bitmap);
	    bitmapCanvas.drawText(text, AppUtils.dpToPx(contextRef.get(), 4), Math.abs(textSize.bottom - textSize.top), paint);
	    
	    bitmap = composeBalloon(bitmap, balloonDrawable, tailBitmap);

	    // Centres the balloon over the marker and lifts it by its own height. For example, a 120
	    // px balloon over a 40 px marker shifts left by 60 - 20 = 40 px.
	    matrix.postTranslate(-bitmap.getWidth() / 2 + bodyBitmap.getWidth() / 2, -bitmap.getHeight());
		
		return bitmap;
		
	}

	/**
	 * Taps on this overlay are ignored.
	 */
	
	@Override protected void onTap(MapController mapController) {}
	
	/**
	 * Draws nothing; all rendering for this overlay goes through drawClipped.
	 */
	@Override
	public void draw(Canvas canvas, MapProjector projection) {
		
	}

}
