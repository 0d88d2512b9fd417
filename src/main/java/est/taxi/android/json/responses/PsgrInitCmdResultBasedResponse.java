/*
 * Works like the cmd-result wrapper but parses that block as a PsgrInitCmdResult, so getErrCode is
 * available.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

import org.json.JSONObject;

public class PsgrInitCmdResultBasedResponse extends SMapJSON {
	
	private PsgrInitCmdResult cmdResult;

	public PsgrInitCmdResult getCmdResult() {
		return cmdResult;
	}

	@Override
	protected void onChanged() {
		// Replaced on each change, and null until the first change.
		cmdResult=new PsgrInitCmdResult();
		cmdResult.setJson((JSONObject)getObject("cmd-result"));
	}

	@Override
	public String getName() {
		return null;
	}
	
	@Override
	public JsonModel createEmpty() {
		return null;
	}

}
