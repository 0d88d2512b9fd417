/*
 * Names the psgr-delete-profile command, which puts no values into its map. Its nested Handler
 * turns the reply into code 22: no message on ok == 1, the server's err otherwise, and the default
 * network error text when the parsed reply is empty.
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

public class PsgrDeleteProfile extends SMapJSON {


  @Override
  public JsonModel createEmpty() {
    return null;
  }


  public static class Handler extends BaseResponseHandler implements Serializable {
    @Override
    protected ArgsBuilder buildResult(Context context, String p_jsonText, Bundle p_requestState) {
      Logger.debug("PsgrLoginRequestHandler", "handleResponse -" + p_jsonText);

      CmdResultBasedResponse response = new CmdResultBasedResponse();
      response.loadFromString(p_jsonText);

      // An empty parsed reply has no err to show, so the local default message is used instead of
      // a server one.
      if (response.isEmpty())
        return new ArgsBuilder(22, context.getString(R.string.network_error_default));
      if (response.getCmdResult().getOk() == 1)
        return new ArgsBuilder(22);
      return new ArgsBuilder(22, response.getCmdResult().getErr());
    }
  }

  @Override
  public String getName() {
    return "psgr-delete-profile";
  }
}
