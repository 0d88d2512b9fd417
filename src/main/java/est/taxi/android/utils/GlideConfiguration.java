/*
 * Glide module that sets bitmap decoding to ARGB_8888, four bytes per pixel with alpha, and
 * registers no extra components.
 */
package est.taxi.android.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule{

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        System.out.println("GlideConfiguration");
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);

    }

    @Override
    public void registerComponents(Context context, Glide registry) {

    }
}
