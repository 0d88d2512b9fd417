package est.map.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** A tile's drawable: the bitmap decoded from a tile file or download. */
public class DrawableUtils extends BitmapDrawable {
    public DrawableUtils(Bitmap bitmap) {
        super(bitmap);
    }

    /** True if the drawable holds no usable bitmap (none, or recycled when evicted), so the tile must be loaded again. */
    public static boolean isPlaceholder(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) return true;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap == null || bitmap.isRecycled();
    }
}
