/*
 * Draws a car marker on the map and, while it is selected, a balloon above it with the car's
 * details. Each clipped draw projects the car's coordinates, skips cars outside the visible pixel
 * range and picks a pin or a small icon by zoom. Both bitmaps are placed through one shared
 * matrix: createSecondaryBitmap lays out and renders the balloon, then shifts that matrix so the
 * balloon sits above the marker. The projection is cached until setCar supplies new coordinates,
 * and tapping the marker moves the map to the car.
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
import android.view.Display;
import android.view.WindowManager;

import est.map.view.MapController;
import est.map.view.MapProjector;
import est.taxi.android.R;
import est.taxi.android.json.MapCarInfo;
import est.taxi.android.log.Logger;
import est.taxi.android.utils.AppUtils;
import est.taxi.android.utils.BitmapUtils;

public class CarOverlay extends BaseOverlay {
	/**
	 * Holds latitude in x and longitude in y, as set by setCar.
	 */
	private PointF anchorPoint;
	/**
	 * Projected pixel position of anchorPoint. Null means it is projected again on the next draw.
	 */
	private PointF screenPoint = null;
	
	private Bitmap carBitmap;
	/**
	 * True when carBitmap holds the car's own marker rather than the small icon. createBitmap uses
	 * it to reload only when the zoom crosses the threshold.
	 */
	private boolean carIconIsPin = false;
	private Bitmap overlayBitmap;
	
	/**
	 * Reset with setTranslate on every visible draw, so the shift added for the balloon does not
	 * build up between frames.
	 */
	private Matrix carMatrix = new Matrix();

	private Bitmap balloonBitmap;

	private NinePatchDrawable balloonDrawable;

	private Bitmap placeholderBitmap;

	private Bitmap tailBitmap;

	private Bitmap avatarBitmap;

	private MapCarInfo car;


    /**
     * Copied from the projector on each visible draw and read by createBitmap.
     */
    private int zoomLevel;


	public CarOverlay(Context context, MapCarInfo car) {
		super(context);
		this.car = car;
		this.setCar(car);
		initPaints();
	}
	
	private void initPaints(){
		paint.setAntiAlias(true);
		paint.setDither(true);
	}
	
	/**
	 * This method draws nothing; the marker and balloon are drawn in drawClipped.
	 */
	@Override
	public void draw(Canvas canvas, MapProjector projector) {

	}
	
	@Override
	public void drawClipped(Canvas canvas, MapProjector projector, Rect clipRect) {
		// projecting geo-coordinates into screen
		if(screenPoint == null){
			// Projected once and reused. setCar clears it so that a moved car is projected again.
			screenPoint = projector.projectCoords(anchorPoint.x, anchorPoint.y, null);
		}
		
		// if inside visible region...
		PointF p = new PointF();
		projector.normalizePixel(screenPoint, p);
		RectF visibleRect = new RectF(projector.startPixel.x, projector.startPixel.y, projector.endPixel.x, projector.endPixel.y);
		// A car whose normalized pixel lies outside the start-to-end pixel range is not drawn, and
		// its hit rect stays as it was.
		if(visibleRect.contains(p.x, p.y)){
			// ...calculating it's stretched coordinates
			PointF stretchedScreen = new PointF();
			// Offset from the visible region's top-left pixel, scaled by projector.angle.
			stretchedScreen.x = (p.x - projector.startPixel.x) * projector.angle; 
			stretchedScreen.y = (p.y - projector.startPixel.y) * projector.angle;

            zoomLevel = projector.zoom;
			
			// placing primary (car marker)
			createBitmap();
            // Above zoom 11, the pin's bottom centre sits on the car's position and the pin's box
            // becomes the tap target. At zoom 11 and below, the small icon is centred there and no
            // hit rect is set.
            if(zoomLevel > 11) {
                carMatrix.setTranslate(-carBitmap.getWidth() / 2, -carBitmap.getHeight());
                setHitRect(new Rect((int) stretchedScreen.x - carBitmap.getWidth() / 2,
                        (int) stretchedScreen.y - carBitmap.getHeight(),
                        (int) stretchedScreen.x + carBitmap.getWidth() / 2,
                        (int) stretchedScreen.y));
            } else {
                carMatrix.setTranslate(-carBitmap.getWidth() / 2, -carBitmap.getHeight() / 2);
            }
			carMatrix.postTranslate(stretchedScreen.x, stretchedScreen.y);

            canvas.drawBitmap(carBitmap, carMatrix, paint);

			// The balloon is rebuilt on every frame while the car is selected.
			// createSecondaryBitmap also moves carMatrix, so it must run after the marker is drawn
			// and before the balloon is drawn.
			if(this.isSelected()){
				// placing secondary (balloon, with avatar and other info)
                this.balloonBitmap = createSecondaryBitmap();
				canvas.drawBitmap(this.balloonBitmap, carMatrix, paint);
			}else{
				if(placeholderBitmap != null){

				}
				if(balloonBitmap != null){

				}
				if(tailBitmap != null && !tailBitmap.isRecycled()){

				}
				// Dropping the frame drawable makes the next selection load it again.
				balloonDrawable = null;
			}
		}		
	}
	

	
	/**
	 * The constructor calls this method, so anchorPoint exists before any draw. Coordinates are
	 * narrowed to float.
	 */
	public void setCar(MapCarInfo car){
		if(anchorPoint == null){
			anchorPoint = new PointF();
		}
		
		this.car = car;
		screenPoint = null;
		anchorPoint.x = (float)car.getLatitude();
		anchorPoint.y = (float)car.getLongitude();		
	}
	
	
	@Override
	protected Bitmap createBitmap() {
		// At zoom 12, or when coming up from the small icon, the marker is loaded. At zoom 11, or
		// when coming down from the pin, the small icon is loaded. Example: going from zoom 10 to
		// 14 finds carIconIsPin false, loads the marker and sets the flag. A null or recycled
		// bitmap is loaded again in either case.
		if(zoomLevel > 11){
            if(zoomLevel == 12 || !carIconIsPin){
                carBitmap = loadBitmap(car.getMarkerResource());
            }
			carIconIsPin = true;
			if(carBitmap == null || carBitmap.isRecycled()){
				carBitmap = loadBitmap(car.getMarkerResource());
			}
		}else{
            if(zoomLevel == 11 || carIconIsPin){
                carBitmap = loadBitmap(R.drawable.ic_map_pin_car_smallest);
            }
			carIconIsPin = false;
			if(carBitmap == null || carBitmap.isRecycled()){
				carBitmap = loadBitmap(R.drawable.ic_map_pin_car_smallest);
			}			
		}
		return carBitmap;
	}

	
	@Override
	protected Bitmap createSecondaryBitmap() {
        // car number bitmap
        Bitmap carNumberBitmap = BitmapUtils.createCarNumberBitmap(contextRef.get(), car.getCarNumber());
        // display size
        WindowManager wm = (WindowManager) contextRef.get().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The balloon content may not exceed the display size minus 10 pixels in either direction.
        final int MAX_WIDTH = display.getWidth() - 10;
        final int MAX_HEIGHT = display.getHeight() - 10;
		// retrieve balloon tail and frame images
		if(tailBitmap == null || tailBitmap.isRecycled()){
            tailBitmap = loadBitmap(R.drawable.bg_balloon_tail_black);
		}
		if(balloonDrawable == null){
            balloonDrawable = (NinePatchDrawable)contextRef.get().getResources().getDrawable(R.drawable.bg_balloon_black);
		}
		
		// placeholder car image
        if(placeholderBitmap == null){
            // Loaded on the first build only and kept across rebuilds.
            placeholderBitmap = loadBitmap(R.drawable.ic_car_placeholder_big);
            if(car.getCarLarge().trim().equals("")){

            }else{

            }
        }

        // calculate sizes independently
        final int leftWidth = Math.max(carNumberBitmap.getWidth(), placeholderBitmap.getWidth()) + AppUtils.dpToPx(contextRef.get(), 4); // 4 dp spacing
        final int leftHeight = carNumberBitmap.getHeight() + placeholderBitmap.getHeight();

        Rect bounds = new Rect();
        int bodyWidth = 0, bodyHeight = 0;
        // driver name paint
        Paint driverNamePaint = new Paint();
        driverNamePaint.setStyle(Paint.Style.FILL);
        driverNamePaint.setColor(0xffffffff);
        driverNamePaint.setTextSize(AppUtils.dpToPx(contextRef.get(), 16));
        driverNamePaint.setAntiAlias(true);
        driverNamePaint.setTypeface(Typeface.DEFAULT);
        driverNamePaint.setShadowLayer(1, 1, 1, Color.BLACK);
        // Each whitespace-separated word goes on its own line. The block height is the tallest
        // word times the number of split parts, which includes an empty leading part when the name
        // starts with whitespace.
        String[] driverNameWords = car.getDriverName().split("\\s+");
        int driverNameWidth = 0;
        int driverNameHeight = 0;
        for(String word : driverNameWords) {
            if (word.length() > 0) {
                driverNamePaint.getTextBounds(word, 0, word.length(), bounds);
                driverNameWidth = Math.max(driverNameWidth, Math.abs(bounds.right - bounds.left) + AppUtils.dpToPx(contextRef.get(), 4));
                driverNameHeight = Math.max(driverNameHeight, Math.abs(bounds.bottom - bounds.top) + AppUtils.dpToPx(contextRef.get(), 4));
            }
        }
        bodyWidth = driverNameWidth;
        bodyHeight += driverNameHeight * driverNameWords.length;
        Logger.debug("est", "leftHeight=" + leftHeight + ", rightHeight=" + bodyHeight +
                " parts.length=" + driverNameWords.length + " topStringHeight=" + driverNameHeight);
        // car status paint
        Paint statusPaint = new Paint();
        statusPaint.setStyle(Paint.Style.FILL);
        statusPaint.setColor(0xffb4b3b3);
        statusPaint.setTextSize(AppUtils.dpToPx(contextRef.get(), 12));
        statusPaint.setAntiAlias(true);
        statusPaint.setTypeface(Typeface.DEFAULT_BOLD);
        statusPaint.setShadowLayer(1, 1, 1, Color.BLACK);
        // calculate sizes of the strings
        int statusWidth = bodyWidth;
        int statusHeight = 0;
        if(car.getStatus().length() != 0) {
            statusPaint.getTextBounds(car.getStatus(), 0, car.getStatus().length(), bounds);
            // Each row's width is the larger of its own text and the widest row so far, so
            // bodyWidth ends as the widest row.
            statusWidth = Math.max(bodyWidth, Math.abs(bounds.right - bounds.left) + AppUtils.dpToPx(contextRef.get(), 4));
            statusHeight = Math.abs(bounds.bottom - bounds.top) + AppUtils.dpToPx(contextRef.get(), 4);
            Logger.debug("CarOverlay", "statusHeight=" + bounds.toString());
        }else{
            // An empty status still reserves a 16 dp row.
            statusHeight = AppUtils.dpToPx(contextRef.get(), 16);
            Logger.debug("CarOverlay", "statusHeight=" + statusHeight);
        }
        bodyWidth = statusWidth;
        bodyHeight += statusHeight;

        // organization name paint
        Paint orgNamePaint = statusPaint;
        int orgNameWidth = bodyWidth;
        int orgNameHeight = 0;
        // set organization name, add double quotes around the owner name
        String orgName = "\"" + car.getOrganizationName() + "\"";
        // get sizes of organization name
        if(orgName.length() > 2) {
            orgNamePaint.getTextBounds(orgName, 0, orgName.length(), bounds);
            orgNameWidth = Math.max(statusWidth, Math.abs(bounds.right - bounds.left) + AppUtils.dpToPx(contextRef.get(), 5));
            orgNameHeight = Math.abs(bounds.bottom - bounds.top) + AppUtils.dpToPx(contextRef.get(), 5);
            // set container sizes
            bodyWidth = orgNameWidth;
            bodyHeight += orgNameHeight;
        }

        // distance paint
        Paint distancePaint = new Paint();
        distancePaint.setStyle(Paint.Style.FILL);
        distancePaint.setColor(0xff8ff97e);
        distancePaint.setTextSize(AppUtils.dpToPx(contextRef.get(), 12));
        distancePaint.setAntiAlias(true);
        distancePaint.setTypeface(Typeface.DEFAULT_BOLD);
        distancePaint.setShadowLayer(1, 1, 1, Color.BLACK);
        // getDistanceText returns a single space instead of null, so this row is measured and
        // reserved here.
        String distance = this.getDistanceText();
        // calculate sizes of distance, if there is one
        int distanceWidth = 0;
        int distanceHeight = 0;
        if(distance != null){
            distancePaint.getTextBounds(distance, 0, distance.length(), bounds);
            distanceWidth = Math.max(orgNameWidth, Math.abs(bounds.right - bounds.left) + AppUtils.dpToPx(contextRef.get(), 4));
            distanceHeight = Math.abs(bounds.bottom - bounds.top) + AppUtils.dpToPx(contextRef.get(), 9);

            bodyWidth = distanceWidth;
            bodyHeight += distanceHeight;
            bodyHeight += AppUtils.dpToPx(contextRef.get(), 5);
        }


		
		// place name if any
		int nameWidth = 0, nameHeight = 0;
		String[] nameParts = null;
		if(car.getCarName().length() > 0){
			// calculate rect width
			driverNamePaint.getTextBounds(car.getCarName(), 0, car.getCarName().length(), bounds);
			// Measured with the driver name paint because the car name is drawn with it.
			nameWidth = Math.abs(bounds.right - bounds.left) + AppUtils.dpToPx(contextRef.get(), 4); // 4 dp spacing
            // split the text to several lines if it does not fit
            // leftwidth + namewidth needed space
            if(leftWidth + nameWidth > MAX_WIDTH) {
                // split
                nameParts = car.getCarName().split("\\s");
                // When the name does not fit, it is split on single whitespace characters. The
                // widest and tallest part set the size, each part gets a line of that height, and
                // 4 dp is added below the block.
                nameWidth = 0;
                nameHeight = 0;
                for(String part : nameParts){
                    driverNamePaint.getTextBounds(part, 0, part.length(), bounds);
                    nameWidth = Math.max(nameWidth, Math.abs(bounds.right - bounds.left) + AppUtils.dpToPx(contextRef.get(), 4));
                    nameHeight = Math.max(nameHeight, Math.abs(bounds.bottom - bounds.top) + AppUtils.dpToPx(contextRef.get(), 4));
                }

                bodyWidth = Math.max(bodyWidth, nameWidth);
                bodyHeight += nameHeight * nameParts.length;
                bodyHeight += AppUtils.dpToPx(contextRef.get(), 4);
            }else{
                nameParts = new String[1];
                nameParts[0] = car.getCarName();
                // set container sizes
                nameHeight = Math.abs(bounds.bottom - bounds.top) + AppUtils.dpToPx(contextRef.get(), 4); // 4 dp spacing
                bodyWidth = Math.max(bodyWidth, nameWidth);
                bodyHeight += nameHeight;
                bodyHeight += AppUtils.dpToPx(contextRef.get(), 4);
            }
		}
        // calculate view sizes and positions
        final int finalWidth = Math.min(bodyWidth + leftWidth, MAX_WIDTH);
        final int finalHeight = Math.min(Math.max(leftHeight, bodyHeight), MAX_HEIGHT);
        // create new bitmap for overlay for distance etc.
        overlayBitmap = BitmapUtils.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);

        // create canvas
        Canvas canvas = new Canvas(overlayBitmap);
        // draw placeholder
        canvas.drawBitmap(placeholderBitmap, 0, 0, new Paint());
        // draw car number
        canvas.drawBitmap(carNumberBitmap, AppUtils.dpToPx(contextRef.get(), 2), placeholderBitmap.getHeight(), new Paint());

        // draw avatar bitmap, if any
        if(avatarBitmap != null) {
            Canvas avatarHelperCanvas = new Canvas(overlayBitmap);
            // try to crop a square area from the avatar bitmap
            int avatarDim = Math.min(avatarBitmap.getWidth(), avatarBitmap.getHeight());
            // Centre-crops the avatar to a square. Example: a 120x80 image gives side 80, dx 20
            // and dy 0, so the source rect is (20, 0, 100, 80). That square is scaled into the
            // fixed box from 8 dp/9 dp to 98 dp.
            int dx = (avatarBitmap.getWidth() - avatarDim) / 2;
            int dy = (avatarBitmap.getHeight() - avatarDim) / 2;
            Rect intermediateAvatarRect = new Rect(dx, dy, dx + avatarDim, dy + avatarDim);
            Rect destRect = new Rect(AppUtils.dpToPx(contextRef.get(), 8), AppUtils.dpToPx(contextRef.get(), 9), AppUtils.dpToPx(contextRef.get(), 48 + 50), AppUtils.dpToPx(contextRef.get(), 48 + 50));
            avatarHelperCanvas.drawBitmap(avatarBitmap, intermediateAvatarRect, destRect, new Paint());
        }
        // The number image was built for this call only, so it is recycled after being copied onto
        // the content.
        carNumberBitmap.recycle();
        // drawText places text on its baseline, so top is advanced by a row's height before that
        // row is drawn, which puts each baseline at the bottom of its row.
        int top = 0;
        for(String word : driverNameWords){
            // draw driver name
            top += driverNameHeight;
            canvas.drawText(word, leftWidth, top, driverNamePaint);
        }
        // draw car status
        top += statusHeight;
        if(statusHeight > 0){
            canvas.drawText(car.getStatus(), leftWidth, top, statusPaint);
        }
        // draw organization name
        top += orgNameHeight;
        if(orgNameHeight > 0){
            canvas.drawText(orgName, leftWidth, top, statusPaint);
        }

        // draw car distance
        if(distance != null) {
            // draw distance
            top += distanceHeight;
            canvas.drawText(distance, leftWidth, top, distancePaint);
            top += AppUtils.dpToPx(contextRef.get(), 5);
        }

        // draw car name
        if(car.getCarName().length() > 0 && nameParts != null) {
            for(String part : nameParts) {
                top += nameHeight;
                canvas.drawText(part, leftWidth, top, driverNamePaint);
                Logger.debug("est", "top=" + top);
            }
        }
		// compose with balloon
        overlayBitmap = this.composeBalloon(overlayBitmap, balloonDrawable, tailBitmap);

        // place the balloon above the car marker
        carMatrix.postTranslate(-overlayBitmap.getWidth() / 2 + carBitmap.getWidth() / 2, -overlayBitmap.getHeight());

		 return overlayBitmap;
	}

    /**
     * Fills the distance into the localized pattern by replacing %s. With no distance it returns a
     * single space, which still takes a row in the balloon.
     */
    private String getDistanceText() {
        // distance text
        final String distanceText = car.getDistanceText();

        if(distanceText == null){
            return " ";
        }else{
            Resources res = contextRef.get().getResources();
            return res.getString(R.string.main_distance_pattern).replace("%s", distanceText);
        }
    }




	public MapCarInfo getCar() {
		return car;
	}
	
	@Override
	protected void onTap(MapController controller) {
		// Moves the map to the car's stored coordinates and keeps the current zoom.
		controller.moveTo(anchorPoint.x, anchorPoint.y, controller.getZoom());
	}
}
