/*
 * Builds the find-address-houses request from a street id and a search pattern, with a fixed page
 * size of 2000 under the "c" key. The nested Handler parses the reply and reports code 19. The
 * no-argument constructor serves createEmpty, and onChanged copies street-id and ptrn from the map
 * back into the fields, so the fields follow whatever the map holds.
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

public class FindAddressHouses extends SMapJSON {
  private final int pageSize = 2000;
  private long streetId;
  private String pattern;

  public FindAddressHouses(final long p_streetId, final String p_pattern) {

    this.streetId = p_streetId;
    this.pattern = p_pattern;

    putValue("street-id", this.streetId);
    putValue("ptrn", this.pattern);
    putValue("c", pageSize);
  }

  public FindAddressHouses() {
  }

  @Override
  public JsonModel createEmpty() {
    return new FindAddressHouses();
  }

  @Override
  protected void onChanged() {
    super.onChanged();
    // With no content in the map there is nothing to read back, so the fields keep their previous
    // values.
    if (isEmpty())
      return;

    // A missing street-id key reads back as the -1 fallback.
    streetId = getLong("street-id", -1);
    pattern = optString("ptrn");
  }

  public static class Handler extends BaseResponseHandler implements Serializable {
    @Override
    protected ArgsBuilder buildResult(final Context context, final String p_jsonText, final Bundle p_requestState) {
      Logger.debug("FindAddressHousesRequestHandler", "handleResponse -" + p_jsonText);

      CmdResultBasedResponse response = new CmdResultBasedResponse();
      response.loadFromString(p_jsonText);

      // An empty reply gives code 19 with the default network error text. ok == 1 gives code 19
      // alone, and any other result gives code 19 with the server's err.
      if (response.isEmpty())
        return new ArgsBuilder(19, context.getString(R.string.network_error_default));
      if (response.getCmdResult().getOk() == 1) {
        return new ArgsBuilder(19);
      }
      return new ArgsBuilder(19, response.getCmdResult().getErr());
    }
  }

  @Override
  public String getName() {
    return "find-address-houses";
  }
}
