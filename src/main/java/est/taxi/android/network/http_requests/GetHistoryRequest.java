/*
 * Requests one page of ride history for a device uid, using limit and offset. On a successful
 * result the handler passes the parsed response to config.addHistory and returns code 1. Otherwise
 * it returns code 1 with the default network error text.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.responses.HistoryResponse;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

public class GetHistoryRequest extends LocalApiRequest {
    String deviceUid;
    int limit;
    int offset;


    /**
     * The constructor takes offset before limit, while the query lists limit first, so check the
     * argument order at call sites.
     */
    public GetHistoryRequest(String deviceUid, int offset, int limit) {

        this.deviceUid = deviceUid;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public String getPath() {
        return "/mobile/passangers/get-user-history/1.0/";
    }

    @Override
    public String getQuery() {
        // For example, uid "abc", offset 20 and limit 10 give "?deviceUid=abc&limit=10&offset=20".
        return "?deviceUid=" + deviceUid + "&limit=" + limit + "&offset=" + offset;
    }



    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
            Logger.warn("GetHistoryHandler", "result=" + answer);
            HistoryResponse response = new HistoryResponse(answer);
            if (response.getResult().isSuccess()) {
                // Storing happens before the result is returned, so the receiver of code 1 can
                // read the history from the config.
                App.instance.config.addHistory(response);
                return new ArgsBuilder(1);
            } else return new ArgsBuilder(1,
                    ctx.getString(R.string.network_error_default));
        }
    }
}
