/*
 * Asks the site's geocoder about a coordinate pair and caches the answer in the app config. The
 * coordinates go into a geocode query with longitude first. Handler accepts the answer only if its
 * RESULT field equals "OK". It then wraps the ITEM object in a GeocoderInfo, stores it if that
 * object is non-empty, and returns an ArgsBuilder with code 12.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.responses.GeocoderInfo;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderInfoRequest extends SiteApiRequest {
    private double longitude;
    private double latitude;

    public GeocoderInfoRequest(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    public String getPath() {
        return "/maps/geocoder/";
    }

    @Override
    public String getQuery() {
        // The order is longitude then latitude; for example, (37.6, 55.7) gives
        // "?geocode=37.6,55.7".
        return "?geocode=" + longitude + "," + latitude;
    }

    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {

            // Starting with an empty object keeps jso non-null even when parsing throws.
            JSONObject jso = new JSONObject();
            boolean isSuccess = false;

            try {
                jso = new JSONObject(answer);
                // Bad JSON, a missing RESULT key or any value other than "OK" all leave isSuccess
                // false.
                isSuccess = jso.getString("RESULT").equals("OK");
            } catch (JSONException e) {
                isSuccess = false;
            }

            if (isSuccess) {
                GeocoderInfo gi;
                try {
                    // If ITEM is missing or is not an object, a GeocoderInfo is built from null,
                    // which then goes to the isEmpty check.
                    gi = new GeocoderInfo(jso.getJSONObject("ITEM").toString());
                } catch (JSONException e) {
                    gi = new GeocoderInfo(null);
                }
                if (gi.isEmpty()) {
                    return new ArgsBuilder(12, ctx.getString(R.string.network_error_default));
                } else {
                    App.instance.config.setGeocoderInfo(gi);
                    return new ArgsBuilder(12);
                }
            } else return new ArgsBuilder(12, null);
        }
    }
}
