/*
 * Fetches the city list for one country and caches it in the app config. The country id goes into
 * a COUNTRY_ID query parameter. Handler checks the success flag of the response and then reads the
 * request from extras to get the country id used as the cache key.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.responses.EstCityListResponse;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

public class EstCitiesListRequest extends LocalApiRequest {
    private long countryId;

    public EstCitiesListRequest(long countryId) {
        this.countryId = countryId;
    }

    @Override
    public String getPath() {
        return "/est-taxi/get-est-city/1.0/";
    }

    @Override
    public String getQuery() {
        // For example, countryId 3 gives "?COUNTRY_ID=3".
        return "?COUNTRY_ID=" + countryId;
    }

    public long getCountryId() {
        return countryId;
    }

    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
            EstCityListResponse response = new EstCityListResponse(answer);

            // Only a successful result is stored. A failed one returns the default network error
            // text.
            if (response.getResult().isSuccess()) {
                // Precondition: the request must be in extras under "est.REQUEST_OBJECT", or this
                // cast yields null and getCountryId throws.
                EstCitiesListRequest request = (EstCitiesListRequest) extras.getSerializable("est.REQUEST_OBJECT");
                // With country id 0 the list is not cached and the message is an explicit null.
                if (request.getCountryId() != 0) {
                    App.instance.config.setCityList(response, request.getCountryId());
                    return new ArgsBuilder(8);
                } else
                    return new ArgsBuilder(8, null);
            } else
                return new ArgsBuilder(8, ctx.getString(R.string.network_error_default));
        }
    }
}
