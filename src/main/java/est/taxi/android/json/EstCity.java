/*
 * Wraps a JSON object given to the constructor in the SMapJSON model without parsing any of its
 * fields; reads go through the inherited accessors.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

import org.json.JSONObject;

public class EstCity extends SMapJSON {
	
	private boolean cityFlagOne = false;
	private boolean cityFlagTwo = false;

	public EstCity(JSONObject value) { 
		setJson(value); 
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
