/*
 * Holds a JSON object in the SMapJSON model without parsing any field of it; the two public flags
 * start false and are not set by this class.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

import org.json.JSONObject;

public class EstCountry extends SMapJSON {

	public boolean countryFlagOne = false;
	public boolean countryFlagTwo = false;

	public EstCountry(JSONObject value) { 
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
