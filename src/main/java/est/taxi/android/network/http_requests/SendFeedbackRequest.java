/*
 * Sends user feedback as form data in the query string to a separate mobile site host, overriding
 * the shared site API prefix, and expects a literal ok reply.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.connection.ServerSetting;
import est.taxi.android.R;
import est.taxi.android.json.FeedbackInfo;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

public class SendFeedbackRequest extends SiteApiRequest {
    private FeedbackInfo feedbackInfo;

    public SendFeedbackRequest(final FeedbackInfo info){
        this.feedbackInfo = info;
    }

    @Override
    public String getQuery() {
        // The form data follows the path directly, giving a URL such as /feedback/?name=value.
        return "?"+feedbackInfo.toFormData();
    }

    @Override
    public String getPath() {
        return "/feedback/";
    }

    @Override
    protected String getPrefix() {
        return ServerSetting.url("http://m.cab-site.example");
    }

    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(final Context context, final String body, final Bundle request) {
            Logger.debug("FeebdackHandler","handleResponse -"+body );
            // Only a reply that reads ok after trimming and lower-casing counts as success, so "
            // OK " passes. A null body, as delivered on failure or on a non-2xx status, gives
            // result 17 with the default error text.
            if(body==null || !body.trim().toLowerCase().equals("ok")) {
                return new ArgsBuilder(17, context.getString(R.string.network_error_default));
            }
            return new ArgsBuilder(17);
        }
    }
}
