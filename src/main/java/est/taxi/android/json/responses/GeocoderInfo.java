/*
 * Wraps geocoder JSON without pulling out any typed fields; createEmpty passes null to the string
 * constructor.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

public class GeocoderInfo extends SMapJSON{

	public GeocoderInfo(String jsonStr){
		loadFromString(jsonStr);
	}
	
	@Override
	public JsonModel createEmpty() {
		return new GeocoderInfo(null);
	}

	@Override
	public String getName() {
		return "geocoder-info";
	}

}
