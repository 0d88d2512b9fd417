/*
 * Scales a source bitmap so it fills the requested output size and crops the overflow around a
 * focus point. The focus is given as fractions of the spare width or height. transform borrows a
 * target bitmap from Glide's pool, and scaleAndPlace draws into it or allocates one. The borrowed
 * bitmap is handed back or recycled when it goes unused, and getId folds both focus values into
 * Glide's cache key.
 */
package est.taxi.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class CenterTopTransformation extends BitmapTransformation {
	
	/**
	 * Focus fractions: 0 keeps the left or top edge, 1 keeps the right or bottom edge, and 0.5
	 * centres the crop.
	 */
	private float focusX = 0.5f;
	private float focusY = 0.5f;
	 
	public CenterTopTransformation (Context context, float focusX, float focusY) {
	 super(context);
	        
	 this.focusX = focusX;
	 this.focusY = focusY;
	}
	 
	 @Override protected Bitmap transform (BitmapPool pool, Bitmap source, int outWidth,
	 int outHeight) {
	 Bitmap.Config config = 
	  source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
	 Bitmap toReuse = pool.get(outWidth, outHeight, config);
	 Bitmap transformed = scaleAndPlace(toReuse, source, outWidth, outHeight, focusX, focusY);
	        
	 // The pooled bitmap goes unused when the source is returned as is or is null, so it is given
	 // back to the pool.
	 if (toReuse != null && toReuse != transformed && !pool.put(toReuse)) {
	 //if the pool was not accepting the bitmap, recycle it!
	 toReuse.recycle();
	 }

	 return transformed;
	 }
	 
	 @Override public String getId () {
	 return "CenterTopTransformation.com.bumptech.glide.load.resource.bitmap.x:" +
	  focusX + ".y:" + focusY;
	 }

	 private static Bitmap scaleAndPlace (Bitmap dest, Bitmap source, int width,
	 int height, float x, float y) {
	 if (source == null) {
	 return null;
	 }

	 // Source already has the target size
	 if (source.getWidth() == width && source.getHeight() == height) {
	 return source;
	 }

	 Matrix matrix = new Matrix();
	 float scale;
	 float dx = 0, dy = 0;
	  
	// If it's wider than target aspect ratio
	 if (source.getWidth() * height > width * source.getHeight()) {
	 //then it needs scaling to match the target's height
	  scale = (float) height / source.getHeight();
	  dx += x * (width - source.getWidth() * scale);
	 } else {
	  scale = (float) width / source.getWidth();
	  dy += y * (height - source.getHeight() * scale);
	 }

	 matrix.setScale(scale, scale);
	 // Shift by the focus offset, rounded to whole pixels
	 matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

	 if (dest == null) {
	 dest = Bitmap.createBitmap(width, height, getSafeConfig(source));
	 }

	 TransformationUtils.setAlpha(source, dest);
	 new Canvas(dest).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
	 return dest;
	 }
	    
	 private static Bitmap.Config getSafeConfig (Bitmap bitmap) {
	 return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
	 }

}
