/*
 * Exposes the result block of a response as an EstResult; getResult stays null until onChanged
 * runs on non-empty JSON.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

import org.json.JSONObject;

public class EstResultBasedResponse extends SMapJSON {
	
	private EstResult result;

	public EstResult getResult() {
		return result;
	}

	@Override
	protected void onChanged() {
		super.onChanged();
		if(isEmpty()){
			return;
		}
		// A new EstResult is built on each non-empty change, so no stale state carries over.
		result=new EstResult();
		result.setJson((JSONObject) getObject("result"));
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
