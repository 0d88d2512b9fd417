/*
 * Builds the psgr-cmd-get-addresses-by-class request from an array of address class ids, sent as a
 * JSON array, and onChanged rebuilds that array from the map. The nested Handler maps the reply to
 * code 39. It adds the default network error text for an empty reply and the server's err when ok
 * is not 1.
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
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class PsgrGetAddressesByClass extends SMapJSON {

  private Long[] addressClassIds;

  /**
   * addressClassIds must not be null, since Arrays.asList rejects a null array. The caller's array
   * itself is stored in the field.
   */
  public PsgrGetAddressesByClass(Long[] addressClassIds) {
    this.addressClassIds = addressClassIds;
    putValue("address-class-id", new JSONArray(Arrays.asList(addressClassIds)));
  }

  public PsgrGetAddressesByClass() {
  }


  @Override
  public JsonModel createEmpty() {
    return new PsgrGetAddressesByClass();
  }

  @Override
  protected void onChanged() {
    super.onChanged();
    if (isEmpty())
      return;

    // Elements that getLong cannot read are skipped, so [5, x, 7] gives {5, 7}. A missing or empty
    // array leaves the field as a zero-length array rather than null.
    ArrayList<Long> addressClassesTmp = new ArrayList<>();
    JSONArray jsonArray = getJsonArray("address-class-id");
    if (jsonArray != null && jsonArray.length() > 0) {
      for (int i = 0; i < jsonArray.length(); i++) {
        try {
          addressClassesTmp.add(jsonArray.getLong(i));
        } catch (JSONException ignored) {
        }
      }
    }
    this.addressClassIds = new Long[addressClassesTmp.size()];
    for (int i = 0; i < addressClassesTmp.size(); i++) {
      this.addressClassIds[i] = addressClassesTmp.get(i);
    }
  }

  @Override
  public String getName() {
    return "psgr-cmd-get-addresses-by-class";
  }

  public static class Handler extends BaseResponseHandler implements Serializable {
    @Override
    protected ArgsBuilder buildResult(Context context, String p_jsonText, Bundle p_requestState) {
      Logger.debug("PsgrGetAddressesByClassRequestHandler", "handleResponse -" + p_jsonText);

      CmdResultBasedResponse response = new CmdResultBasedResponse();
      response.loadFromString(p_jsonText);

      if (response.isEmpty())
        return new ArgsBuilder(39, context.getString(R.string.network_error_default));
      if (response.getCmdResult().getOk() == 1) {
        return new ArgsBuilder(39);
      }
      return new ArgsBuilder(39, response.getCmdResult().getErr());
    }
  }
}
