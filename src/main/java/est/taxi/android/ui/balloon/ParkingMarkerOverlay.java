/*
 * Draws one parking location as a map marker. At zoom 11 and below it is a small centered car
 * icon; above zoom 11 it is a pin with a car count drawn on it. The constructor stores the parking
 * info and turns its latitude and longitude into the anchor. drawClipped projects that anchor to
 * the screen, skips drawing when it falls outside the projector's visible pixel range, and calls
 * createBitmap to pick the icon for the current zoom before placing it with iconMatrix. draw is
 * left empty, so all painting goes through drawClipped.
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
import android.graphics.Typeface;

import est.map.view.MapProjector;
import est.taxi.android.R;
import est.taxi.android.json.MapParkingInfo;
import est.taxi.android.utils.BitmapUtils;

/**
 * This is draw for point on Android map.
 *
 */

public class ParkingMarkerOverlay extends BaseOverlay {

	/**
	 * Holds latitude in x and longitude in y, the order in which drawClipped passes them to
	 * projectCoords.
	 */
	private PointF anchorPoint;
	/**
	 * Copied from the projector on each visible draw before createBitmap runs, because
	 * createBitmap chooses the icon from it.
	 */
	private int zoom;

	private Matrix iconMatrix = new Matrix();
	/**
	 * Projected screen position of the anchor, computed on the first drawClipped and reused after
	 * that.
	 */
	private PointF anchorScreenPoint = null;

	private MapParkingInfo parkingInfo;
    private boolean showCount = false;
    private Bitmap icon;
    /**
     * Records whether icon currently holds the pin drawable, so createBitmap reloads only when the
     * zoom crosses the threshold.
     */
    private boolean iconIsPin = false;
    
	public ParkingMarkerOverlay(Context context, MapParkingInfo parkingInfo, boolean showCount) {
		super(context);
		
		this.parkingInfo = parkingInfo;
		this.showCount = showCount;

		setParkingInfo(parkingInfo);
		
		initPaint();
	}
	
	private void initPaint() {
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	@Override
	public void drawClipped(Canvas canvas, MapProjector projector, Rect clipRect) {
		
		if (anchorScreenPoint == null) {
			anchorScreenPoint = projector.projectCoords(anchorPoint.x, anchorPoint.y, null);
		}
		
		PointF point = new PointF();
		projector.normalizePixel(anchorScreenPoint, point);
		
		RectF rect = new RectF(projector.startPixel.x, projector.startPixel.y, projector.endPixel.x, projector.endPixel.y);
		if (rect.contains(point.x, point.y)) { // checking if marker is visible

			PointF pinPoint = new PointF();
			
			// The offset from the visible area's start pixel, scaled by projector.angle, gives the
			// canvas position.
			pinPoint.x = (point.x - projector.startPixel.x) * projector.angle;
			pinPoint.y = (point.y - projector.startPixel.y) * projector.angle;
			
			zoom = projector.zoom;
			
			createBitmap();

			// Above zoom 11 the pin's bottom center sits on the point and the hit rect covers the
			// pin: a 40x60 icon at (100,200) gives a hit rect of (80,140)-(120,200). Below that
			// zoom the icon is centered and the hit rect is left unchanged.
			if ( zoom > 11) {
				// Set matrix to be drawn in public position with respect of height (we should make center under the arrow of the markers)
				iconMatrix.setTranslate( -icon.getWidth()/2, -icon.getHeight());
				setHitRect(new Rect((int)pinPoint.x - icon.getWidth()/2, (int)pinPoint.y - icon.getHeight(), (int)pinPoint.x + icon.getWidth()/2, (int)pinPoint.y));
			} else {
				iconMatrix.setTranslate( -icon.getWidth()/2, -icon.getHeight()/2);
			}

			iconMatrix.postTranslate(pinPoint.x, pinPoint.y);
			
			
			if (projector.zoom > 11) {
				// The count is drawn on a fresh bitmap the size of the icon, so the loaded icon
				// itself is not painted over.
				Bitmap countBitmap = BitmapUtils.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
				
				Paint p = new Paint();
				p.setStyle(Paint.Style.FILL);
				p.setColor(0xFFFFFFFF);
				p.setTextSize(contextRef.get().getResources().getDimension(R.dimen.map_parking_count));
				p.setAntiAlias(true);
				p.setTypeface(Typeface.DEFAULT_BOLD);
				
				Canvas c = new Canvas(countBitmap);
				
				// showCount selects the free car count instead of the total car count.
				String count = (showCount) ? parkingInfo.getFreeCarCount() + "" : parkingInfo.getCarCount() + "";
				
				Rect s = new Rect();
				p.getTextBounds(count, 0, count.length(), s);
				
				int textWidth = Math.abs(s.right-s.left);

				c.drawBitmap(icon, 0, 0, new Paint());
				// The text is centered horizontally with its baseline at 55% of the icon height. A
				// 60x80 icon with text 20 wide draws at x=20, y=44.
				c.drawText(
						count, 
						icon.getWidth()/2-(textWidth/2), 
						icon.getHeight()*55/100, 
						p);
				
				canvas.drawBitmap(countBitmap, iconMatrix, paint);
			} else {
				canvas.drawBitmap(icon, iconMatrix, paint);
			}
			
			isSelected();

		}
	}
	
	public void setParkingInfo(MapParkingInfo parkingInfo)
	{
		if(anchorPoint == null)
			anchorPoint = new PointF();

		this.parkingInfo = parkingInfo;
		
		anchorPoint.x = (float) parkingInfo.getLatitude();
		anchorPoint.y = (float) parkingInfo.getLongitude();
	}
	
	@Override
	public void draw(Canvas canvas, MapProjector projector) {
		
	}
	

	@Override
	protected android.graphics.Bitmap createBitmap() {
		
		if (this.zoom > 11) {
			// At zoom 12 the pin is reloaded on every draw; at higher zooms it is reloaded only
			// when switching from the small icon. The null or recycled check below reloads a
			// bitmap that has been released.
			if (zoom == 12 || !iconIsPin)
				icon = loadBitmap(R.drawable.ic_map_pin_parking);
			iconIsPin = true;
			
			if (icon == null || icon.isRecycled())
				icon = loadBitmap(R.drawable.ic_map_pin_parking);
			
		} else {
			// Mirrors the pin branch: at zoom 11 the small icon is reloaded on every draw, and at
			// lower zooms only when switching from the pin.
			if (zoom == 11 || iconIsPin)
				icon = loadBitmap(R.drawable.ic_map_pin_car_smallest);
			iconIsPin = false;
			
			if (icon == null || icon.isRecycled())
				icon = loadBitmap(R.drawable.ic_map_pin_car_smallest);
		}
		
		return icon;
	}
	
	@Override
	protected Bitmap createSecondaryBitmap() {
		// This marker uses no secondary image.
		return null;
	}

}
