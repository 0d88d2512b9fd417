/*
 * Holds the outcome of a server command; onChanged copies each field out of the JSON and passes a
 * fallback for the numeric ones.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

public class CmdResult extends SMapJSON{
	
	private long cid;
	private String cmdName;
	private int state;
	private int ok;
	private String result;
	private long errOraCode;
	private String errOraQuery;
	private String errOraText;
	private String err;

	@Override
	public JsonModel createEmpty() {
		return new CmdResult();
	}
	
	@Override
	protected void onChanged() {
		super.onChanged();
		// Empty JSON returns before any field is touched, so earlier values remain.
		if(isEmpty()){
			return;
		}
		cmdName=optString("cmd-name");
		// For example, a reply without state gives 2 and one without ok gives 0, while the id and
		// error code get -1.
		state=getInt("state",2);
		ok=getInt("ok",0);
		result=optString("result");
		errOraCode=getLong("err-ora-code",-1L);
		errOraQuery=optString("err-ora-query");
		errOraText=optString("err-ora-text");
		err=optString("err");
		cid=getLong("_CID_",-1L);
	}

	@Override
	public String getName() {
		return "cmd-result";
	}

	public String getCmdName() {
		return cmdName;
	}

	public int getOk() {
		return ok;
	}

	public String getErr() {
		return err;
	}

	public long getCid() {
		return cid;
	}

}
