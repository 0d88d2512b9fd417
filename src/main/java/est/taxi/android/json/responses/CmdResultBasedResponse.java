/*
 * Exposes the part of a response stored under cmd-result as a CmdResult.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

import org.json.JSONObject;

public class CmdResultBasedResponse extends SMapJSON {
	
	private CmdResult cmdResult;

	public CmdResult getCmdResult() {
		return cmdResult;
	}

	@Override
	protected void onChanged() {
		// A new CmdResult is built on each change, so the wrapper is replaced and not refilled.
		cmdResult=new CmdResult();
		cmdResult.setJson((JSONObject) getObject("cmd-result"));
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
