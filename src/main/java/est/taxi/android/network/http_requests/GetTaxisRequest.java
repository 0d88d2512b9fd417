/*
 * Requests the taxis available for a city and settlement and replaces the passenger profiles held
 * in the config with the taxis returned. Every outcome uses result code 14: an empty parse gives
 * the default network error, result state 0 stores the profiles, and any other state passes on the
 * server's error text.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.json.responses.GetTaxisResponse;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

public class GetTaxisRequest extends LocalApiRequest {
    private final long cityId;
    private final long settlementId;
    private final String settlementName;
    private final String deviceUid;

    public GetTaxisRequest(long cityId, long settlementId,
                           String settlementName, String deviceUid) {
        this.cityId = cityId;
        this.settlementId = settlementId;
        this.settlementName = settlementName;
        this.deviceUid = deviceUid;
    }

    @Override
    public String getPath() {
        return "/est-taxi/get-taxis/1.0/";
    }

    @Override
    public String getQuery() {
        // Only spaces in the settlement name are encoded, as "%20". For example, uid "u1",
        // settlement 2 "Old Town" and city 1 give
        // "?DEVICE_UID=u1&SETTLEMENT_ID=2&SETTLEMENT_NAME=Old%20Town&CITY_ID=1". settlementName
        // must be non-null.
        return "?DEVICE_UID=" + deviceUid + "&SETTLEMENT_ID=" + settlementId
                + "&SETTLEMENT_NAME="
                + settlementName.replace(" ", "%20") + "&CITY_ID=" + cityId;
    }

    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
            Logger.debug("GetTaxisRequestHandler", "handleResponse -" + answer);
            GetTaxisResponse getTaxisResponse = new GetTaxisResponse();
            getTaxisResponse.loadFromString(answer);
            if (getTaxisResponse.isEmpty()) {
                return new ArgsBuilder(14,
                        ctx.getString(R.string.network_error_default));
            } else if (getTaxisResponse.getResult().getResultState() == 0) {
                // The reset happens only on success, so an error leaves the earlier profiles in
                // place. Each returned taxi is then added in answer order.
                App.instance.config.resetPassengerProfiles();
                for (PassengerProfile profile : getTaxisResponse.getTaxis()) {
                    App.instance.config.addPassengerProfile(profile);
                }
                return new ArgsBuilder(14);
            } else {
                return new ArgsBuilder(14, getTaxisResponse
                        .getResult().getErrorText());
            }
        }
    }
}
