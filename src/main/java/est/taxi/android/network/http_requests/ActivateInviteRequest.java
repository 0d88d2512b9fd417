/*
 * Builds the request that activates an invite and reads the server's reply. getEntity sends the
 * whole Params JSON as a single form field. Handler parses the answer as a result-based response.
 * When the result state is 0, it marks the device profile as activated in the app preferences.
 * Every outcome returns an ArgsBuilder with code 5, and failures also carry a message.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.responses.EstResultBasedResponse;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.HttpEntityHelper;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ActivateInviteRequest extends LocalApiRequest {

    private Params params;

    public ActivateInviteRequest(Params params) {
        this.params = params;
    }

    @Override
    public String getPath() {
        return "/est-taxi/activate-invite/1.0/";
    }

    @Override
    public HttpEntity getEntity() {
        List<NameValuePair> list = new ArrayList<>();
        // The entire Params map is sent as one JSON string under the form key "invite", not as
        // separate form fields, so adding a key to Params changes the payload without touching
        // this method.
        list.add(new BasicNameValuePair("invite", params.getJson().toString()));
        return HttpEntityHelper.EntityFactory.createFormEntity(list);
    }

    public static class Params extends SMapJSON {

        private String phoneNumber;
        private String activationCode;
        private String deviceUid;

        @Override
        public String getName() {
            return null;
        }

        @Override
        public JsonModel createEmpty() {
            return null;
        }

        @Override
        protected void onChanged() {
            super.onChanged();
            // The guard means an empty map leaves the cached phone number, code and device id at
            // their earlier values instead of overwriting them.
            if (!this.isEmpty()) {
                this.phoneNumber = this.optString("phone-number");
                this.activationCode = this.optString("activation-code");
                this.deviceUid = this.optString("device-uid");
            }
        }
    }

    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
            Logger.debug("ActivateInviteHandler", "handleResponse -" + answer);

            EstResultBasedResponse notyResponse = new EstResultBasedResponse();
            notyResponse.loadFromString(answer);
            // An empty parsed response gets the default network error string, state 0 counts as
            // success, and any other state passes the server's own error text through.
            if (notyResponse.isEmpty()) {
                return new ArgsBuilder(5,
                        ctx.getString(R.string.network_error_default));
            } else if (notyResponse.getResult().getResultState() == 0) {
                // The activation flag is written only on state 0, so empty or failed responses
                // never change the stored preference.
                App.instance.preferences.setDeviceProfileActivated(true);
                return new ArgsBuilder(5);
            } else {
                return new ArgsBuilder(5, notyResponse
                        .getResult().getErrorText());
            }
        }
    }
}
