/*
 * Reads the shared result block, result-state and error-text, that the other responses in this
 * package check.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

import org.json.JSONObject;

public class EstResult extends SMapJSON{
	
	EstResult(){
	}
	
	public EstResult(JSONObject hashJson){
		setJson(hashJson);
	}
	
	/**
	 * Only 0 means success, and a missing key falls back to 1.
	 */
	private int resultState=1;
	private String errorText;

	@Override
	protected void onChanged() {
		// With empty JSON resultState stays at 1, so isSuccess returns false and an absent block
		// reads as a failure.
		if(isEmpty()){
			return;
		}
		resultState=getInt("result-state",1);
		errorText=optString("error-text");
	}

	public int getResultState() {
		return resultState;
	}
	
	public boolean isSuccess(){
		return resultState==0;
	}

	public String getErrorText() {
		return errorText;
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
