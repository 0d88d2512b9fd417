/*
 * Sends one HTTP GET or POST described by an APIRequest stored in a Bundle and passes the response
 * text to a response handler. executeRequest reads the request object and a numeric type from the
 * Bundle. It builds a new OkHttpClient whose interceptor adds the request's headers and body,
 * wraps it in Retrofit with the request's prefix as base URL, and enqueues the call
 * asynchronously. Every client this instance creates shares the TLS settings built once in the
 * constructor. Both success and failure end in the handler's deliverResult, with null standing for
 * no usable body.
 */
package est.taxi.android.network.http_requests;

import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.log.Logger;
import est.taxi.android.network.HttpEntityHelper;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class HTTP_requester {
	private SSLSocketFactory mSSLSocketFactory;
	private HostnameVerifier mHostnameVerifier;
	private X509TrustManager mTrustManager;
	private final String logTag = "http(s)";

	public HTTP_requester () {
		try {
			// Trust decisions come from the platform's default trust store: a factory initialised
			// with a null KeyStore loads the system certificates, and its first trust manager is
			// given to both the SSL context and OkHttp.
			final SSLContext sslContext = SSLContext.getInstance("SSL");
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			mTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			sslContext.init (null, new TrustManager [] {mTrustManager}, new SecureRandom ());
			mSSLSocketFactory = sslContext.getSocketFactory();
		} catch (Exception ignored) {}
		mHostnameVerifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
			}
		};
	}

	public void executeRequest(final Bundle args) {
		if (args==null) return;
		final APIRequest extra  = (APIRequest) args.getSerializable("est.REQUEST_OBJECT");
		if (extra==null) return;
		int request_type = args.getInt("est_REQUEST_TYPE",-1);
		// Path plus query becomes the relative URL for Retrofit's @Url parameter, which Retrofit
		// resolves against the prefix set as base URL.
		String sk = extra.getPath()+extra.getQuery();
		Logger.warn(logTag, "do http "+request_type+" request " + extra.getFullUrl() + extra.getQuery());
		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						Request original = chain.request();
						Request.Builder requestBuilder = original.newBuilder();
						if (extra.getHeaders() != null)
							for (HttpEntityHelper.KeyValuePair p : extra.getHeaders())
								requestBuilder.header(p.getName(), p.getValue());
						HttpEntity entity = extra.getEntity();
						RequestBody b = original.body();
						// When the request carries an entity, its text is URL-decoded and replaces
						// the body, keeping the original content type, or none if the original
						// call had no body; otherwise the original body stays.
						if (entity != null)
							b = RequestBody.create(b == null ? null : b.contentType(),
									URLDecoder.decode(EntityUtils.toString(entity), "UTF-8"));
						requestBuilder.method(original.method(), b);
						Request request = requestBuilder.build();
						return chain.proceed(request);
					}
				})
				.hostnameVerifier(mHostnameVerifier)
				.sslSocketFactory(mSSLSocketFactory, mTrustManager)
				.build();

		// The scalars converter is registered first so that a String result is read as raw
		// response text rather than parsed as JSON by Gson.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(extra.getPrefix())
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.client(client)
				.build();
		HttpApi httpApi = retrofit.create(HttpApi.class);
		Callback<String> respCallback = new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, retrofit2.Response<String> response) {
				// A handler serialised into the Bundle under est.REQUEST_HANDLER takes precedence
				// over the default one, and the whole Bundle is passed on so the handler sees the
				// original arguments.
				BaseResponseHandler handler;
				if(args.containsKey("est.REQUEST_HANDLER") ){
					handler = (BaseResponseHandler)args.getSerializable("est.REQUEST_HANDLER");
				}
				else {
					handler = BaseResponseHandler.createDefaultHandler();
				}
				if (handler != null) {
					// Retrofit gives a null body for non-2xx responses, so in that case the
					// handler also gets null.
					handler.deliverResult(App.instance.getBaseContext(), response.body(), args);
				}
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				BaseResponseHandler handler;
				if(args.containsKey("est.REQUEST_HANDLER") ){
					handler = (BaseResponseHandler)args.getSerializable("est.REQUEST_HANDLER");
				}
				else {
					handler = BaseResponseHandler.createDefaultHandler();
				}
				if (handler != null) {
					handler.deliverResult(App.instance.getBaseContext(), (String) null, args);
				}
			}
		};

		// Types 13 and 14 both send a GET and 12 sends a POST; any other value, including the -1
		// default, sends nothing, so no callback runs.
		switch (request_type) {
			case 13:
				httpApi.getData(sk).enqueue(respCallback);
				break;
			case 12:
				httpApi.postData(sk).enqueue(respCallback);
				break;
			case 14:
				httpApi.getData(sk).enqueue(respCallback);
				break;
			default:
				break;
		}
	}
	public interface HttpApi {
		@GET
		Call<String> getData(@Url String sk);
		@POST
		Call<String> postData(@Url String k);
	}
}
