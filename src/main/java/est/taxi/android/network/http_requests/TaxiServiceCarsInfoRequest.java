/*
 * Requests car statistics for a region and position from the site API and stores the parsed result
 * in the app config.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.TaxiServiceCarsInfo;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

public class TaxiServiceCarsInfoRequest extends SiteApiRequest {
    private double lon = 0d;
    private double lat = 0d;
    private String region = "";

    public TaxiServiceCarsInfoRequest(final double lon, final double lat, final String region){
        this.lon = lon;
        this.lat = lat;
        this.region = region;
    }

    @Override
    public String getQuery() {
        // The region becomes an extra path segment before the coordinates; for example region r1,
        // lat 1.5 and lon 2 give /drivers/stat/r1/?lat=1.5&lon=2.0, because doubles are printed
        // through Double.toString.
        return region+"/?lat="+lat+"&lon="+lon;
    }

    @Override
    public String getPath() {
        return "/drivers/stat/";
    }

    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(final Context context, final String body, final Bundle request) {
            TaxiServiceCarsInfo taxiServiceCarsInfo = new TaxiServiceCarsInfo(body);
            // An empty parse gives result 18 with the default network error text and leaves the
            // stored car info as it was.
            if (taxiServiceCarsInfo.isEmpty()) {
                return new ArgsBuilder(18, context.getString(R.string.network_error_default));
            }
            App.instance.config.setTaxiCarsInfo(taxiServiceCarsInfo);
            return new ArgsBuilder(18);
        }
    }
}
