/*
 * Requests one page of ride history by phone number over the HTTPS local API and sends a bearer
 * token in an Authorization header. The handler behaves like the device-uid version: on success it
 * passes the response to config.addHistory, and on failure it returns the default network error,
 * both under result code 1.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.responses.HistoryResponse;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.HttpEntityHelper;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetHistoryRequestV2 extends LocalApiHttpsRequest {
    String phone;
    int limit;
    int offset;
    String token;

    /**
     * As in the device-uid version, offset comes before limit among the constructor arguments.
     */
    public GetHistoryRequestV2(String phone, int offset, int limit, String token) {
        this.phone = phone;
        this.offset = offset;
        this.limit = limit;
        this.token = token;
    }

    @Override
    public String getPath() {
        return "/mobile/passangers/get-user-history/2.0/";
    }

    @Override
    public String getQuery() {
        // Only "+" is percent-encoded. For example, phone "+123", limit 10 and offset 0 give
        // "?phone=%2B123&limit=10&offset=0". The phone must be non-null, because replace is called
        // on it.
        return "?phone=" + phone.replace("+", "%2B") + "&limit=" + limit + "&offset=" + offset;
    }

    @Override
    public List<HttpEntityHelper.KeyValuePair> getHeaders() {
        // The header value is "Bearer " followed by the token string as given.
        HttpEntityHelper.KeyValuePair tempHeader = new HttpEntityHelper.KeyValuePair("Authorization", "Bearer " + token);
        List<HttpEntityHelper.KeyValuePair> tempHeaderList = new ArrayList<>(1);
        tempHeaderList.add(tempHeader);
        return tempHeaderList;
    }

    /**
     * Uses the same result code 1 as the device-uid handler, so a receiver cannot tell which
     * request produced the result.
     */
    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
            Logger.warn("GetHistoryV2Handler", "result=" + answer);
            HistoryResponse response = new HistoryResponse(answer);
            if (response.getResult().isSuccess()) {
                App.instance.config.addHistory(response);
                return new ArgsBuilder(1);
            } else return new ArgsBuilder(1,
                    ctx.getString(R.string.network_error_default));
        }
    }
}
