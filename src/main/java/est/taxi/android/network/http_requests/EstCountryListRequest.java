/*
 * Requests the full country list with no query. On a successful result it stores the parsed list
 * in the config and returns code 9. Otherwise it returns code 9 with the default network error
 * text.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.responses.EstCountryListResponse;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

public class EstCountryListRequest extends LocalApiRequest {

    @Override
    public String getPath() {
        return "/est-taxi/get-est-country/1.0/";
    }

    @Override
    public String getQuery() {
        // This matches the base default and is stated explicitly.
        return null;
    }

    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
            EstCountryListResponse response = new EstCountryListResponse(answer);
            if (response.getResult().isSuccess()) {
                App.instance.config.setCountryList(response);
                return new ArgsBuilder(9);
            } else return new ArgsBuilder(9, ctx.getString(R.string.network_error_default));
        }


    }
}
