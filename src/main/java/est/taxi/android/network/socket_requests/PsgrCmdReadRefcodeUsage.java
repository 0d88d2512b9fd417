/*
 * Builds the psgr-cmd-read-refcode-usage request from a person id, a person role type id and a
 * refcode id, and keeps those three values in boxed Long fields that mirror the map. onChanged is
 * synchronized and refreshes all three from the map, using -1 for any missing key. The nested
 * Handler maps the reply to code 47, adding the default network error text for an empty reply or
 * the server's err when ok is not 1.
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

public class PsgrCmdReadRefcodeUsage extends SMapJSON {
  /**
   * The primitive arguments are boxed into the Long fields and then put into the map under their
   * hyphenated keys.
   */
  public PsgrCmdReadRefcodeUsage(final long personId, final long personRoleTypeId, final long refcodeId) {
    this.personId = personId;
    this.personRoleTypeId = personRoleTypeId;
    this.refcodeId = refcodeId;

    putValue("person-id", this.personId);
    putValue("person-role-type-id", this.personRoleTypeId);
    putValue("refcode-id", this.refcodeId);
  }

  public PsgrCmdReadRefcodeUsage() {
  }

  private Long personId;
  private Long personRoleTypeId;
  private Long refcodeId;

  @Override
  protected synchronized void onChanged() {
    super.onChanged();
    // With no content the fields keep their previous values, which are null for an instance made
    // by the no-argument constructor.
    if (isEmpty())
      return;

    personId = getLong("person-id", -1);
    personRoleTypeId = getLong("person-role-type-id", -1);
    refcodeId = getLong("refcode-id", -1);
  }

  @Override
  public JsonModel createEmpty() {
    return new PsgrCmdReadRefcodeUsage();
  }

  @Override
  public String getName() {
    return "psgr-cmd-read-refcode-usage";
  }

  public static class Handler extends BaseResponseHandler implements Serializable {
    @Override
    protected ArgsBuilder buildResult(final Context context, final String p_jsonText, final Bundle p_requestState) {
      Logger.debug("PsgrCmdReadRefcodeUsage", "handleResponse -" + p_jsonText);

      CmdResultBasedResponse response = new CmdResultBasedResponse();
      response.loadFromString(p_jsonText);

      if (response.isEmpty())
        return new ArgsBuilder(47, context.getString(R.string.network_error_default));
      if (response.getCmdResult().getOk() == 1) {
        return new ArgsBuilder(47);
      }
      return new ArgsBuilder(47, response.getCmdResult().getErr());
    }
  }
}
