/*
 * Builds the psgr-driver-arrive-call request with the order id under order-id, and reads the reply
 * through the nested Handler, which reports code 23. onChanged mirrors order-id from the map back
 * into the field, taking -1 when the key is missing. It leaves the field alone when the map is
 * empty.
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

public class PsgrDriverArriveCall extends SMapJSON {

  public PsgrDriverArriveCall(final long orderId) {
    this.orderId = orderId;
    putValue("order-id", orderId);
  }

  private long orderId;

  public PsgrDriverArriveCall() {
  }

  @Override
  public JsonModel createEmpty() {
    return new PsgrDriverArriveCall();
  }

  @Override
  protected void onChanged() {
    super.onChanged();
    if (isEmpty())
      return;

    this.orderId = getLong("order-id", -1);
  }

  public static class Handler extends BaseResponseHandler implements Serializable {
    @Override
    protected ArgsBuilder buildResult(Context context, String p_jsonText, Bundle p_requestState) {
      Logger.debug("PsgrDriverArriveCallRequestHandler", "handleResponse -" + p_jsonText);

      CmdResultBasedResponse response = new CmdResultBasedResponse();
      response.loadFromString(p_jsonText);

      // An empty reply gives code 23 with the default network error text. ok == 1 gives code 23
      // alone, and any other ok value gives code 23 with the server's err.
      if (response.isEmpty())
        return new ArgsBuilder(23, context.getString(R.string.network_error_default));
      if (response.getCmdResult().getOk() == 1)
        return new ArgsBuilder(23);
      return new ArgsBuilder(23, response.getCmdResult().getErr());
    }
  }

  @Override
  public String getName() {
    return "psgr-driver-arrive-call";
  }
}
