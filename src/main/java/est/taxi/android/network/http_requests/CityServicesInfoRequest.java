/*
 * Requests the service list of one city and stores it in the app config. The city id is the whole
 * query string. Handler reads the request back from extras to learn which city the answer belongs
 * to. The result is cached under that id, except when the id is 0.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.responses.CityServicesInfo;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

public class CityServicesInfoRequest extends SiteApiRequest {
    private long cityId;

    public CityServicesInfoRequest(long cityId) {
        this.cityId = cityId;
    }

    @Override
    public String getPath() {
        return "/taxi/list/city/";
    }

    @Override
    public String getQuery() {
        // Only the bare id is returned, with no "?" or parameter name; for example, cityId 42
        // gives "42".
        return Long.toString(cityId);
    }

    public long getCityId() {
        return cityId;
    }

    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
            Logger.debug("CityServicesInfoHandler", "handleResponse -" + answer);

            CityServicesInfo csi = new CityServicesInfo(answer);
            if (csi.isEmpty()) {
                return new ArgsBuilder(2, ctx.getString(R.string.network_error_default));
            } else {
                // Precondition: extras must hold this request under "est.REQUEST_OBJECT". If it is
                // missing, getSerializable returns null and the next line throws a
                // NullPointerException.
                CityServicesInfoRequest request = (CityServicesInfoRequest) extras.getSerializable("est.REQUEST_OBJECT");
                // With city id 0 nothing is cached and the result carries an explicit null
                // message, which differs from the success form with no message.
                if (request.getCityId() != 0) {
                    App.instance.config.setCityServices(csi, request.getCityId());
                    return new ArgsBuilder(2);
                } else {
                    return new ArgsBuilder(2, null);
                }
            }
        }
    }

}
