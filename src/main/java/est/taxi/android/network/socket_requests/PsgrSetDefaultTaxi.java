/*
 * Request for the "psgr-set-default-taxi" command that sends a city id and a taxi id under
 * "city-id" and "taxi-id". Both are mirrored in fields and read back by onChanged, with -1 for
 * missing keys. The handler maps the reply to result code 33: an empty reply yields the default
 * network error text, an ok of 1 yields a plain success, and any other ok value carries the
 * server's error string.
 */
package est.taxi.android.network.socket_requests;

import android.content.Context;
import android.os.Bundle;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.R;
import est.taxi.android.json.responses.CmdResultBasedResponse;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

public class PsgrSetDefaultTaxi extends SMapJSON {

    private long taxiId;
    private long cityId;

    public PsgrSetDefaultTaxi(long cityId, long taxiId) {
        this.cityId = cityId;
        this.taxiId = taxiId;
        putValue("taxi-id", taxiId);
        putValue("city-id", cityId);
    }

    @Override
    protected void onChanged() {
        super.onChanged();
        if (isEmpty()) {
            return;
        }
        cityId = getLong("city-id", -1);
        taxiId = getLong("taxi-id", -1);
    }

    @Override
    public String getName() {
        return "psgr-set-default-taxi";
    }

    @Override
    public JsonModel createEmpty() {
        return null;
    }

    public static class Handler extends BaseResponseHandler implements Serializable {


        @Override
        protected ArgsBuilder buildResult(Context context, String result, Bundle extras) {
            Logger.debug("PsgrSetDefaultTaxiHandler", "handleResponse -" + result);
            CmdResultBasedResponse resp = new CmdResultBasedResponse();
            resp.loadFromString(result);
            if (resp.isEmpty()) {
                return new ArgsBuilder(33, context.getString(R.string.network_error_default));
            }

            // Only an ok value of exactly 1 counts as success; 0 or any other number is reported
            // through getErr().
            if (resp.getCmdResult().getOk() == 1) {
                return new ArgsBuilder(33);
            } else {
                return new ArgsBuilder(33, resp.getCmdResult().getErr());
            }
        }


    }

}
