/*
 * Builds the psgr-get-unread-refcode-usage request from a person id, a city id and an office id,
 * plus an org-id key that is always given null. onChanged is synchronized and mirrors the three
 * ids back into boxed Long fields, with -1 for any missing key; it does not read org-id. The
 * nested Handler turns the reply into code 46, with no message, the server's err, or the default
 * network error text for an empty reply.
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

public class PsgrGetUnreadRefcodeUsage extends SMapJSON {
  public PsgrGetUnreadRefcodeUsage(final long p_personId, final long p_cityId, final long officeId) {
    this.personId = p_personId;
    this.cityId = p_cityId;
    this.officeId = officeId;

    putValue("person-id", this.personId);
    putValue("city-id", this.cityId);
    putValue("office-id", this.officeId);
    // The cast makes the null literal bind to an Object parameter of putValue.
    putValue("org-id", (Object) null);
  }

  public PsgrGetUnreadRefcodeUsage() {
  }

  private Long personId;
  private Long cityId;
  private Long officeId;

  @Override
  protected synchronized void onChanged() {
    super.onChanged();
    if (isEmpty())
      return;

    personId = getLong("person-id", -1);
    cityId = getLong("city-id", -1);
    officeId = getLong("office-id", -1);
  }

  @Override
  public JsonModel createEmpty() {
    return new PsgrGetUnreadRefcodeUsage();
  }

  @Override
  public String getName() {
    return "psgr-get-unread-refcode-usage";
  }

  public static class Handler extends BaseResponseHandler implements Serializable {
    @Override
    protected ArgsBuilder buildResult(final Context context, final String p_jsonText, final Bundle p_requestState) {
      Logger.debug("PsgrGetUnreadRefcode", "handleResponse -" + p_jsonText);

      CmdResultBasedResponse response = new CmdResultBasedResponse();
      response.loadFromString(p_jsonText);

      if (response.isEmpty())
        return new ArgsBuilder(46, context.getString(R.string.network_error_default));
      if (response.getCmdResult().getOk() == 1) {
        return new ArgsBuilder(46);
      }
      return new ArgsBuilder(46, response.getCmdResult().getErr());
    }
  }
}
