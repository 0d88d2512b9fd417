/*
 * Fetches map information for a city name from the site API and, when the reply parses to
 * something non-empty, stores it as the app's city info.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.responses.MapCityInfo;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MapCityInfoRequest extends SiteApiRequest {
    private String city = "";

    public MapCityInfoRequest(final String query){
        this.city = query;
    }

    @Override
    public String getQuery() {
        // The city is appended directly after the path, so it is URL-encoded; if the encoding is
        // unsupported, the raw name is sent, whereas the car request sends an empty query.
        try {
            return URLEncoder.encode(city, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return city;
        }
    }

    @Override
    public String getPath() {
        return "/maps/city/";
    }

    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(final Context context, final String body, final Bundle request) {
            MapCityInfo mapCityInfo = new MapCityInfo(body);

            // An empty parse gives result 16 with the default network error text and leaves the
            // stored city info unchanged.
            if (mapCityInfo.isEmpty()) {
                return new ArgsBuilder(16, context.getString(R.string.network_error_default));
            }

            App.instance.config.setCityInfo(mapCityInfo);
            return new ArgsBuilder(16);
        }
    }
}
