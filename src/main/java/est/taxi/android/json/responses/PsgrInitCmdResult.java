/*
 * Extends a command result with err-code, which is read after the inherited fields and falls back
 * to -1.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;

public class PsgrInitCmdResult extends CmdResult {
	
	private int errCode;
	
	@Override
	protected void onChanged() {
		// Calls the base parse first, so cmd-name, ok, err and the other inherited fields are also
		// filled.
		super.onChanged();
		if(isEmpty()){
			return;
		}
		errCode=getInt("err-code",-1);
	}

	@Override
	public JsonModel createEmpty() {
		return new PsgrInitCmdResult();
	}

	@Override
	public String getName() {
		return "psgr-init-cmd-result";
	}

	public int getErrCode() {
		return errCode;
	}

}
