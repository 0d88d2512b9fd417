/*
 * Request for the "psgr-reset-for-sale" command, identified by an order id that is kept both as a
 * field and under the "order-id" map key. The nested handler turns the reply into an ArgsBuilder
 * with result code 32. It tells three outcomes apart: an empty reply, a command result reporting
 * ok, and a refusal carrying the server's error text.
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

public class PsgrResetForSale extends SMapJSON {

    private long orderId;

    /**
     * No-argument form used by createEmpty; orderId stays 0 until onChanged reads a map.
     */
    public PsgrResetForSale() {
    }

    public PsgrResetForSale(long orderId) {
        super();
        this.orderId = orderId;
        putValue("order-id", orderId);
    }

    @Override
    public JsonModel createEmpty() {
        return new PsgrResetForSale();
    }

    @Override
    protected void onChanged() {
        super.onChanged();
        if (isEmpty()) {
            return;
        }
        orderId = getLong("order-id", -1);
    }

    @Override
    public String getName() {
        return "psgr-reset-for-sale";
    }

    /**
     * Reset order to free state handler instance for processing the response of request. {@link PsgrResetForSale}
     */
    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context context, String result, Bundle extras) {
            Logger.debug("PsgrResetForSaleRequestHandler", "handleResponse -" + result);
            CmdResultBasedResponse resp = new CmdResultBasedResponse();
            resp.loadFromString(result);
            // An empty parsed reply gets the app's default network error text instead of a server
            // message.
            if (resp.isEmpty()) {
                return new ArgsBuilder(32, context.getString(R.string.network_error_default));
            }

            if (resp.getCmdResult().getOk() == 1) {
                return new ArgsBuilder(32);
            } else {
                return new ArgsBuilder(32, resp.getCmdResult().getErr());
            }
        }


    }
}
