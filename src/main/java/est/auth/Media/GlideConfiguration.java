/*
 * Glide module that sets decoding to prefer ARGB_8888 bitmaps, giving full color and alpha at
 * higher memory cost than lower-precision formats; it registers no components.
 */
package est.auth.Media;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
		System.out.println("sdfsdfsdfs");
	}


	@Override
	public void registerComponents(Context context, Glide glide) {
		// Do nothing.
	}
}
