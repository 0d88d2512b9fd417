/*
 * Base for map markers that draw bitmaps and react to taps. Subclasses supply a primary and a
 * secondary bitmap, load images through a resource cache shared by every instance, and set a
 * screen-space hit rectangle while drawing. A tap inside that rectangle selects the overlay and
 * runs the onTap hook. A tap outside it clears the selection. Either way the controller is asked
 * to redraw. composeBalloon wraps content in a nine-patch frame with a tail below it.
 */
package est.taxi.android.ui.balloon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;

import est.map.view.MapController;
import est.map.view.Overlay;
import est.taxi.android.utils.BitmapUtils;

import java.lang.ref.WeakReference;

public abstract class BaseOverlay extends Overlay {
	/**
	 * Static, so decoded images are shared by all overlays, keyed by drawable resource id.
	 */
	private static androidx.collection.LruCache<Integer, Bitmap> bitmapCache = new androidx.collection.LruCache<>(1024 * 2048);
	
	protected WeakReference<Context> contextRef;
	protected Paint paint = new Paint();
	
	private boolean selected = false;
	protected Rect hitRect;
	protected Rect selectedRect;
	
	public BaseOverlay(Context context){
		contextRef = new WeakReference<>(context);
	}

	/**
	 * Decodes a resource on first use and caches it. Later calls with the same id return that same
	 * Bitmap instance, so it is shared between overlays.
	 */
	protected Bitmap loadBitmap(int resId){
		Bitmap bmp = null;
		if(bitmapCache != null){
			bmp = bitmapCache.get(resId);
			if(bmp == null){
				bmp = BitmapFactory.decodeResource(contextRef.get().getResources(), resId);
				bitmapCache.put(resId, bmp);
			}
		}else{
			bmp = BitmapFactory.decodeResource(contextRef.get().getResources(), resId);
			bitmapCache.put(resId, bmp);
		}
		return bmp;
	}
	

	protected abstract Bitmap createBitmap();
	protected abstract Bitmap createSecondaryBitmap();
	
	protected void setHitRect(Rect rect){
		this.hitRect = rect;
	}
	
	/**
	 * Touch coordinates are truncated to int. Rect.contains includes the left and top edges but
	 * not the right and bottom ones. With no hit rect set yet, nothing is hit.
	 */
	protected boolean hitTest(MotionEvent e){
		if(hitRect != null){
			return hitRect.contains((int)e.getX(), (int)e.getY());
		}else{
			return false;
		}
	}

	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}


	protected void onTap(MapController controller){
		
	}
	
	@Override
	public boolean onSingleTap(MotionEvent e, MapController controller) {
		// The redraw is requested on both paths, so a balloon shows or disappears at once. Only a
		// hit returns true.
		if(hitTest(e)){
			setSelected(true);
			onTap(controller);
			controller.notifyView();
			return true;
		}else{
			setSelected(false);
			selectedRect = null;
			controller.notifyView();
			return false;
		}
	}


	/**
	 * The frame is the content size plus the nine-patch padding, and the bitmap adds the tail's
	 * height below it. Example: content 100x50 with padding 10 on each side and a 20x15 tail gives
	 * a 120x85 bitmap. The content sits at (10, 13) and the tail at (50, 70).
	 */
	protected Bitmap composeBalloon(Bitmap content, NinePatchDrawable balloonFrame, Bitmap balloonTail){

        // obtain padding
        Rect bounds = new Rect();
        balloonFrame.getPadding(bounds);
        final int width = content.getWidth() + bounds.left + bounds.right;
        final int height = content.getHeight() + bounds.top + bounds.bottom;
        balloonFrame.setBounds(new Rect(0, 0, width, height));
        final int realWidth = width;
        final int realHeight = height + balloonTail.getHeight();
        Bitmap balloonBitmap = BitmapUtils.createBitmap(realWidth, realHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(balloonBitmap);
        // draw frame
        balloonFrame.draw(canvas);
        // draw content, with a slight offset for padding
        canvas.drawBitmap(content, bounds.left, bounds.top + 3, paint);
        // draw tail
        canvas.drawBitmap(balloonTail, width / 2 - balloonTail.getWidth() / 2, (float) height, paint);

        return balloonBitmap;
    }

}
