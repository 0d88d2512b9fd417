/*
 * Fetches referral statistics for a device and office from the plain HTTP local API and loads them
 * into the app config. The query parameters are built into the path itself, because the inherited
 * getQuery returns nothing. The nested response class reads the result status and the referral
 * array from the JSON reply. The handler stores referrals only when that status is successful.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.App;
import est.taxi.android.json.responses.EstResult;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class RReferralsList extends LocalApiRequest {
    /**
     * Device UID and office id are concatenated into the path without URL encoding.
     */
    String deviceUid;
    long officeId;

    @Override
    protected String getPath() {
        return "/est-taxi/get-referrals/1.0/?device_uid="+deviceUid+"&id_office="+officeId;
    }


    public static class Handler extends BaseResponseHandler implements Serializable {

        @Override
        protected ArgsBuilder buildResult(Context context, String body, Bundle request) {
            Logger.warn("ReferralsListHandler", "result=" + body);
            GetReferralsResponse response = new GetReferralsResponse(body);

            // A result that is not successful returns null instead of an ArgsBuilder, and the
            // config is not touched.
            if (!response.getResult().isSuccess()) {
                return null;
            }
            App.instance.config.loadReferralStats(response.getReferrals());
            // On success the raw reply is also passed on under the key answer, with result 38.
            return new ArgsBuilder(38).
                    putString("answer", body);
        }
    }

    public static class GetReferralsResponse extends SMapJSON {
        public GetReferralsResponse(String json) {
            this.loadFromString(json);
        }

        public EstResult getResult() {
            return new EstResult((JSONObject) getObject("result"));
        }

        public JSONArray getReferrals() {
            return getJsonArray("referrals");
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public JsonModel createEmpty() {
            return null;
        }
    }
}
