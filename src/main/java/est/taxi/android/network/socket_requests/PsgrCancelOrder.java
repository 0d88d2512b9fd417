/*
 * Builds the psgr-cancel-order request carrying the order id under "id". The nested Handler always
 * reports code 21, with no message on ok == 1, the default network error text for an empty reply,
 * or the server's err otherwise. onChanged copies the id back from the map, so orderId follows
 * whatever the map holds.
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

public class PsgrCancelOrder extends SMapJSON {

  public PsgrCancelOrder(final long p_orderId) {
    this.orderId = p_orderId;
    putValue("id", this.orderId);
  }

  private long orderId;

  public PsgrCancelOrder() {
  }

  @Override
  public JsonModel createEmpty() {
    return new PsgrCancelOrder();
  }

  @Override
  protected void onChanged() {
    super.onChanged();
    if (isEmpty())
      return;

    // A missing id key reads back as the -1 fallback.
    this.orderId = getLong("id", -1);
  }

  public static class Handler extends BaseResponseHandler implements Serializable {
    @Override
    protected ArgsBuilder buildResult(Context context, String p_jsonText, Bundle p_requestState) {
      Logger.debug("PsgrCancelOrderRequestHandler", "handleResponse -" + p_jsonText);

      CmdResultBasedResponse response = new CmdResultBasedResponse();
      response.loadFromString(p_jsonText);

      if (response.isEmpty())
        return new ArgsBuilder(21, context.getString(R.string.network_error_default));
      if (response.getCmdResult().getOk() == 1)
        return new ArgsBuilder(21);
      return new ArgsBuilder(21, response.getCmdResult().getErr());
    }
  }

  @Override
  public String getName() {
    return "psgr-cancel-order";
  }
}
