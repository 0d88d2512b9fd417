/*
 * Glide module that sends Glide's URL image loads through an OkHttp client built by
 * OkHttpClientFactory, replacing the default network stack for GlideUrl-to-InputStream loading; it
 * changes no builder options.
 */
package est.auth.Media;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class UnsafeOkHttpGlideModule implements GlideModule {

	@Override
	public void registerComponents(Context context, Glide glide) {
		OkHttpClient okHttpClient = OkHttpClientFactory.create();
		glide.register(GlideUrl.class, InputStream.class,
				new OkHttpUrlLoader.Factory(okHttpClient));
	}

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
	}
}
