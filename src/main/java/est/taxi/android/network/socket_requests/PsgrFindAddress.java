/*
 * Builds the psgr-find-address request: a directory type, the search pattern wrapped in a
 * one-element ptrn array, an optional settlement id and a fixed window of offset 0 and count 100.
 * onChanged rebuilds dirType, the pattern list and settlementId from the map. The nested Handler
 * maps the reply to code 24.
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

import org.json.JSONArray;
import org.json.JSONException;

public class PsgrFindAddress extends SMapJSON {
  private final int offset = 0;
  private final int limit = 100;

  public PsgrFindAddress(final int p_dirType, final String p_pattern, long p_settlementId) {

    this.dirType = p_dirType;
    // patterns is already an empty list here because field initializers run before the constructor
    // body, so a pattern x becomes ptrn [x].
    this.patterns.add(p_pattern);

    putValue("dir-type", this.dirType);
    putValue("ptrn", new JSONArray(this.patterns));
    // Only a positive settlement id is sent, but the field keeps the raw value. createEmpty passes
    // 0, so its instance has no stl key.
    if (p_settlementId > 0)
      putValue("stl", p_settlementId);
    this.settlementId = p_settlementId;
    putValue("stro", this.offset);
    putValue("c", this.limit);
  }

  private int dirType;
  private long settlementId;
  private ArrayList<String> patterns = new ArrayList<>();

  @Override
  public JsonModel createEmpty() {
    return new PsgrFindAddress(0, "", 0);
  }

  @Override
  protected void onChanged() {
    super.onChanged();
    if (isEmpty()) {
      return;
    }

    this.dirType = getInt("dir-type", 0);
    // Guards against a null list, which Java allows if this runs before the field initializer, for
    // example when called from a superclass constructor.
    if (patterns == null) {
      patterns = new ArrayList<>();
    }
    // Clearing first means the list holds only the current ptrn array. An element that throws is
    // logged and skipped, and a missing or empty array leaves the list empty.
    patterns.clear();
    JSONArray patternsJson = getJsonArray("ptrn");
    if (patternsJson != null && patternsJson.length() > 0) {
      for (int i = 0; i < patternsJson.length(); i++) {
        try {
          patterns.add(patternsJson.getString(i));
        } catch (JSONException e) {
          Logger.logExceptionDetails("PsgrFindAddress", "", e);
        }
      }
    }
    // A missing stl key, as when the settlement id was not positive, reads back as -1 rather than
    // the value passed in.
    this.settlementId = getLong("stl", -1);
  }

  @Override
  public String getName() {
    return "psgr-find-address";
  }

  public static class Handler extends BaseResponseHandler implements Serializable {
    @Override
    protected ArgsBuilder buildResult(final Context context, final String p_jsonText, final Bundle p_requestState) {
      Logger.debug("PsgrFindAddressRequestHandler", "handleResponse -" + p_jsonText);

      CmdResultBasedResponse response = new CmdResultBasedResponse();
      response.loadFromString(p_jsonText);

      if (response.isEmpty())
        return new ArgsBuilder(24, context.getString(R.string.network_error_default));
      if (response.getCmdResult().getOk() == 1)
        return new ArgsBuilder(24);
      else
        return new ArgsBuilder(24, response.getCmdResult().getErr());
    }
  }
}
