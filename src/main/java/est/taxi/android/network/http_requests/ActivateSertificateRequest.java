/*
 * Activates a certificate through a GET query that carries the phone number, certificate code and
 * office id, and turns the JSON answer into result code 6. On success the raw answer is forwarded
 * under "answer" so the receiver can read it itself. On failure the server's error text is used,
 * or a generic server-error string when that text is null or empty. ActivateCertificateResponse
 * wraps the answer and exposes its "result" object as an EstResult.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.responses.EstResult;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

import org.json.JSONObject;

public class ActivateSertificateRequest extends LocalApiRequest {

    String certCode;
    String phoneNumber;
    long officeId;

    @Override
    public String getPath() {
        return "/est-taxi/activate_certificate/1.0/";
    }

    @Override
    public String getQuery() {
        // Values are concatenated as they are. For example, phone "123", code "A1" and office 7
        // give "?phone_number=123&cert_code=A1&id_office=7".
        return "?phone_number=" + phoneNumber + "&cert_code=" + certCode + "&id_office=" + officeId;
    }

    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
            Logger.warn("ActivateSertificateHandler", "result=" + answer);
            ActivateCertificateResponse response = new ActivateCertificateResponse(answer);
            if (response.getResult().isSuccess()) {
                return new ArgsBuilder(6)
                        .putString("answer", answer);
            } else {
                String error = response.getResult().getErrorText();
                // Replacing a null or empty text means the receiver never gets a blank error
                // message.
                if (error == null || error.length() == 0) error = App.instance.getString(R.string.as_server_error);
                return new ArgsBuilder(6, error);
            }
        }
    }

    public static class ActivateCertificateResponse extends SMapJSON {

        public ActivateCertificateResponse(String jsonData) {
            this.loadFromString(jsonData);
        }

        public EstResult getResult() {
            // Builds a new EstResult from the "result" entry on every call, so each call reads the
            // current map.
            return new EstResult((JSONObject) getObject("result"));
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
