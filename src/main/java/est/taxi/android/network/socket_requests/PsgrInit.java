/*
 * Extends the shared login request with an access token and names it psgr-init. On ok == 1 the
 * nested Handler activates the app config, copies the selected currency, if any, into the state
 * holder, starts the initial data load and returns code 26. Otherwise error codes 1, 2 and 3 map
 * to codes 27, 28 and 29 with the server's err, and any other error code falls back to 26 with the
 * err.
 */
package est.taxi.android.network.socket_requests;

import android.content.Context;
import android.os.Bundle;

import est.connection.json.JsonModel;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.DrvCurrency;
import est.taxi.android.json.responses.PsgrInitCmdResult;
import est.taxi.android.json.responses.PsgrInitCmdResultBasedResponse;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;

public class PsgrInit extends PsgrLoginBase {


  public PsgrInit(long taxiId, long cityId, long settlementId, String accessToken) {
    // The base constructor fills the shared login keys first, and then access-token is added.
    super(taxiId, cityId, settlementId);
    this.accessToken = accessToken;
    putValue("access-token", accessToken);
  }

  public PsgrInit() {
  }

  @Override
  public JsonModel createEmpty() {
    return new PsgrInit();
  }

  private String accessToken;

  @Override
  protected void onChanged() {
    super.onChanged();
    if (isEmpty())
      return;

    // accessToken is refreshed after the base class has reread the shared keys.
    accessToken = optString("access-token");
  }

  public static class Handler extends BaseResponseHandler implements Serializable {
    @Override
    protected ArgsBuilder buildResult(final Context context, final String p_jsonText, final Bundle p_requestState) {
      Logger.debug("PsgrInitRequestHandler", "handleResponse -" + p_jsonText);

      PsgrInitCmdResultBasedResponse response = new PsgrInitCmdResultBasedResponse();
      response.loadFromString(p_jsonText);

      if (response.isEmpty()) {
        return new ArgsBuilder(26, context.getString(R.string.network_error_default));
      }
      final PsgrInitCmdResult cmdResult = response.getCmdResult();
      // The steps run in this order: activate, then currency, then loadInitialData, so the load
      // starts only after the config is activated.
      if (cmdResult.getOk() == 1) {
        App.instance.config.activate();
        DrvCurrency currency = App.instance.config.getSelectedCurrency();
        if (currency != null)
          App.instance.stateHolder.setCurrency(currency);
        App.instance.networkManager.loadInitialData();
        return new ArgsBuilder(26);
      }
      // For example, errCode 2 returns code 28 with the server's err text. An empty reply never
      // reaches this check.
      if (cmdResult.getErrCode() == 1) {
        return new ArgsBuilder(27, response.getCmdResult().getErr());
      } else if (cmdResult.getErrCode() == 2) {
        return new ArgsBuilder(28, response.getCmdResult().getErr());
      } else if (cmdResult.getErrCode() == 3) {
        return new ArgsBuilder(29, response.getCmdResult().getErr());
      }
      return new ArgsBuilder(26, response.getCmdResult().getErr());
    }
  }

  @Override
  public String getName() {
    return "psgr-init";
  }
}
