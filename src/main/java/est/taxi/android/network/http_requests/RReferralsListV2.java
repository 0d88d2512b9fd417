/*
 * Fetches referral statistics over HTTPS by phone and office, authorised with a bearer token, and
 * loads them into the app config. Unlike the first version, the parameters travel in the query and
 * the token in an Authorization header, which the request executor adds through its interceptor.
 * Response parsing and handling follow the first version, including result 38 and the answer key.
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
import est.taxi.android.network.HttpEntityHelper;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RReferralsListV2 extends LocalApiHttpsRequest {
    String phone;
    long officeId;
    String token;

    @Override
    public String getQuery() {
        // Only the plus sign is escaped, as %2B, so the server does not read it as a space; for
        // example phone +100 and office 7 give ?phone=%2B100&id_office=7.
        return "?phone=" + phone.replace("+", "%2B") + "&id_office=" + officeId;
    }


    @Override
    public List<HttpEntityHelper.KeyValuePair> getHeaders() {
        // Each call builds a new single-entry list that carries the token as Bearer credentials.
        HttpEntityHelper.KeyValuePair header = new HttpEntityHelper.KeyValuePair("Authorization", "Bearer " + token);
        List<HttpEntityHelper.KeyValuePair> l = new ArrayList<>(1);
        l.add(header);
        return l;
    }

    @Override
    protected String getPath() {
        return "/est-taxi/get-referrals/2.0/";
    }


    public static class Handler extends BaseResponseHandler implements Serializable {

        @Override
        protected ArgsBuilder buildResult(Context context, String body, Bundle request) {
            Logger.warn("ReferralsListHandler", "result=" + body);
            GetReferralsV2Response response = new GetReferralsV2Response(body);

            // A result that is not successful yields null and leaves the stored referral stats
            // untouched.
            if (!response.getResult().isSuccess()) {
                return null;
            }
            App.instance.config.loadReferralStats(response.getReferrals());
            return new ArgsBuilder(38).
                    putString("answer", body);
        }
    }

    public static class GetReferralsV2Response extends SMapJSON {
        public GetReferralsV2Response(String json) {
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
