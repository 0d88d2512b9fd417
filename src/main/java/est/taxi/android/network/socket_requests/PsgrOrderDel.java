/*
 * Request for the "psgr-order-del" command carrying an order id, and a handler that reads the
 * reply into a fresh instance and passes its status on as "close_status" with result code 31.
 */
package est.taxi.android.network.socket_requests;

import android.content.Context;
import android.os.Bundle;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

public class PsgrOrderDel extends SMapJSON {

	private long orderId;
	private int status;

	@Override
	public JsonModel createEmpty() {
		return new PsgrOrderDel();
	}

	@Override
	protected void onChanged() {
		super.onChanged();
		if (isEmpty()) {
			return;
		}
		orderId = getLong("id", -1);
		// A reply without "status" is treated as 100, the code PsgrOrder counts as finished; a
		// missing id reads as -1.
		status = getInt("status", 100);
	}

	public long getOrderId() {
		return orderId;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public String getName() {
		return "psgr-order-del";
	}

	/**
	 * Request delete (cancel) order handler instance for processing the response of request. {@link PsgrOrderDel}
	 */
	public static class Handler extends BaseResponseHandler {
		@Override
		protected ArgsBuilder buildResult(Context context, String result, Bundle extras) {
			Logger.debug("PsgrOrderDelCommandHandler", "handleResponse -" + result);
			PsgrOrderDel resp = new PsgrOrderDel();
			resp.loadFromString(result);
	        return new ArgsBuilder(31)
	               .putInt("close_status", resp.status);
		}
	}
}
