/*
 * Extends the shared login request with the device id and names it psgr-login. The nested Handler
 * maps the reply to code 25. On ok == 1 it first activates the app config and, when a currency is
 * selected, stores it in the state holder. An empty reply gets the default network error text, and
 * any other result gets the server's err. Unlike PsgrInit, it does not start an initial data load.
 */
package est.taxi.android.network.socket_requests;

import android.content.Context;
import android.os.Bundle;

import est.connection.json.JsonModel;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.DrvCurrency;
import est.taxi.android.json.responses.CmdResultBasedResponse;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

public class PsgrLogin extends PsgrLoginBase {

  public PsgrLogin(long taxiId, long cityId, long settlementId, String deviceId) {
    super(taxiId, cityId, settlementId);
    this.deviceId = deviceId;
    putValue("device-id", deviceId);
  }

  public PsgrLogin() {
  }

  @Override
  public JsonModel createEmpty() {
    return new PsgrLogin();
  }

  private String deviceId;

  @Override
  protected void onChanged() {
    super.onChanged();
    if (isEmpty())
      return;

    // deviceId is refreshed after the base class has reread the shared keys.
    deviceId = optString("device-id");
  }


  public static class Handler extends BaseResponseHandler implements Serializable {

    @Override
    protected ArgsBuilder buildResult(final Context context, final String p_jsonText, final Bundle p_requestState) {
      Logger.debug("PsgrLoginRequestHandler", "handleResponse -" + p_jsonText);

      CmdResultBasedResponse response = new CmdResultBasedResponse();
      response.loadFromString(p_jsonText);

      if (response.isEmpty()) {
        return new ArgsBuilder(25, context.getString(R.string.network_error_default));
      }
      // activate runs before getSelectedCurrency, and the state holder's currency is left
      // unchanged when none is selected.
      if (response.getCmdResult().getOk() == 1) {
        App.instance.config.activate();
        DrvCurrency currency = App.instance.config.getSelectedCurrency();
        if (currency != null)
          App.instance.stateHolder.setCurrency(currency);
        return new ArgsBuilder(25);
      }
      return new ArgsBuilder(25, response.getCmdResult().getErr());
    }
  }

  @Override
  public String getName() {
    return "psgr-login";
  }
}
