/*
 * Turns a PsgrTakeOrder into the psgr-calc-cost request: a service level or contractor id, the
 * route positions, the full address list and the non-zero extra-service counts. The nested Handler
 * reads the reply. On success it attaches the request object, taken from the request state, to the
 * cost result cached in App.instance.config. On a server error it resets that cached result.
 */
package est.taxi.android.network.socket_requests;

import android.content.Context;
import android.os.Bundle;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PsgrCalcCostResult;
import est.taxi.android.json.PsgrPosition;
import est.taxi.android.json.responses.CmdResultBasedResponse;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PsgrCalcCost extends SMapJSON {


  public PsgrCalcCost() {
  }

  @Override
  public JsonModel createEmpty() {
    return new PsgrCalcCost();
  }

  public PsgrCalcCost(PsgrTakeOrder order) {
    // The service level wins: when it is above zero, the contractor id is not sent even if set, so
    // level 3 and contract 7 send only id-of-sl 3. When neither value is positive, both keys are
    // left out.
    if (order.resolveServiceLevel() > 0) {
      putValue("id-of-sl", order.resolveServiceLevel());
    } else if (order.getContractId() > 0) {
      putValue("contractor-id", order.getContractId());
    }
    JSONArray ja = new JSONArray();
    for (PsgrPosition position : order.getPositions())
      ja.put(position.getJson());
    putValue("pos", ja);

    put("all-addresses", order.getAddressesJson());
    // add-services is written only when the map has entries. Each count is read through
    // getServiceCount and zero counts are skipped, so counts {A:2, B:0} send
    // [{add-service-acronym: A, nmbr: 2}], and all-zero counts send an empty array.
    HashMap<String, Integer> mapAddServs = order.getServiceCounts();
    if (mapAddServs != null && mapAddServs.size() > 0) {
      JSONArray jaAddServs = new JSONArray();
      for (String key : mapAddServs.keySet()) {
        int count = order.getServiceCount(key);
        if (count == 0) continue;
        JSONObject js = new JSONObject();
        // js joins the array only after both puts succeed, so an entry that throws is dropped and
        // the loop goes on to the next key.
        try {
          js.put("add-service-acronym", key);
          js.put("nmbr", count);
          jaAddServs.put(js);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      putValue("add-services", jaAddServs);
    }
  }

  @Override
  protected void onChanged() {
  }

  @Override
  public String getName() {
    return "psgr-calc-cost";
  }

  public static class Handler extends BaseResponseHandler implements Serializable {
    @Override
    protected ArgsBuilder buildResult(Context context, String p_jsonText, Bundle p_requestState) {
      Logger.debug("PsgrCalcCostRequestHandler", "handleResponse -" + p_jsonText);

      CmdResultBasedResponse response = new CmdResultBasedResponse();
      response.loadFromString(p_jsonText);

      // An empty reply returns here, before the cached cost result is touched.
      if (response.isEmpty())
        return new ArgsBuilder(20, context.getString(R.string.network_error_default));
      if (response.getCmdResult().getOk() == 1) {
        PsgrCalcCostResult costResult = App.instance.config.getCalcCostResult();
        // The request object is read from the state under est.REQUEST_OBJECT. The cached result is
        // updated only when both it and the cached result exist.
        PsgrCalcCost serverRequest = (PsgrCalcCost) p_requestState.getSerializable("est.REQUEST_OBJECT");
        if (costResult != null && serverRequest != null) {
          costResult.setRequest(serverRequest);
          App.instance.config.setCalcCostResult(costResult);
        }
        return new ArgsBuilder(20);
      } else {
        App.instance.config.resetCalcCostResult();
      }
      return new ArgsBuilder(20, response.getCmdResult().getErr());
    }
  }
}
