/*
 * Describes the psgr-get-referrals socket command. The request puts no values into its map, and
 * the nested Handler turns the server's reply into an ArgsBuilder result that carries code 45 on
 * every path.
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

public class CmdGetReferrals extends SMapJSON {

  public CmdGetReferrals(final long p_taxiId) {
  }

  @Override
  protected void onChanged() {
    super.onChanged();
  }

  @Override
  public String getName() {
    return "psgr-get-referrals";
  }

  @Override
  public JsonModel createEmpty() {
    return null;
  }

  public static class Handler extends BaseResponseHandler implements Serializable {
    @Override
    protected ArgsBuilder buildResult(Context context, String p_jsonMessage, Bundle p_requestState) {
      Logger.debug("CmdGetReferralsHandler", "handleResponse -" + p_jsonMessage);
      CmdResultBasedResponse response = new CmdResultBasedResponse();
      response.loadFromString(p_jsonMessage);

      // An empty parsed reply gives code 45 with the default network error text. ok == 1 gives
      // code 45 with no message, and any other ok value gives 45 with the server's err text.
      if (response.isEmpty()) {
        return new ArgsBuilder(45, context.getString(R.string.network_error_default));
      }
      if (response.getCmdResult().getOk() == 1) {
        return new ArgsBuilder(45);
      }
      return new ArgsBuilder(45, response.getCmdResult().getErr());
    }
  }
}
