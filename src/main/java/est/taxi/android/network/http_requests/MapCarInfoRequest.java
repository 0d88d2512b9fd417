/*
 * Requests driver information for a query string from the site API and stores any cars it returns
 * in the app config.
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

public class MapCarInfoRequest extends SiteApiRequest {
    private String query = "";

    public MapCarInfoRequest(final String query){
        this.query = query;
    }

    @Override
    public String getQuery() {
        // The query is appended directly after the path, so it is URL-encoded first; for example
        // "a b" becomes "a+b", giving "/drivers/info/a+b".
        String enc = "";
        try {
            enc = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // falls back to an empty query
        }

        return  enc;
    }

    @Override
    public String getPath() {
        return "/drivers/info/";
    }

    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(final Context context, final String body, final Bundle request) {
            MapCityInfo mapCityInfo = new MapCityInfo(body);
            // An empty parse gives result 15 with the default network error message and leaves the
            // config unchanged.
            if (mapCityInfo.isEmpty()) {
                return new ArgsBuilder(15, context.getString(R.string.network_error_default));
            }

            // Only a non-empty car list is merged into the config; an empty list returns result 15
            // with an explicit null second argument and adds nothing.
            if (mapCityInfo.getCars().size()>0){
                App.instance.config.addCarInfos(mapCityInfo.getCars());
                return new ArgsBuilder(15);
            }

            return new ArgsBuilder(15,null);
        }


    }
}
