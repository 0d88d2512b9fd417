/*
 * Parses a city list response: onChanged first reads the result block, then fills cities from
 * est-cities only if that result reports success.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.json.EstCity;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstCityListResponse extends SMapJSON{
	
	/**
	 * Starts as a result with state 1, which isSuccess treats as failure, until onChanged replaces
	 * it.
	 */
	private EstResult result=new EstResult();

	private ArrayList<EstCity> cities;

	public EstResult getResult() {
		return result;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public JsonModel createEmpty() {
		return null;
	}

	public EstCityListResponse(String string) {
		loadFromString(string);
	}

	@Override
	protected void onChanged() {
		result=new EstResult((JSONObject)getObject("result"));
		// A new list is made on each change, so cities from an earlier load do not carry over, and
		// a failed result leaves it empty.
		cities=new ArrayList<EstCity>();
		JSONArray arrCities=getJsonArray("est-cities");
		if(result.isSuccess() && arrCities!=null && arrCities.length()>0){
			for(int i=0;i< arrCities.length();i++){
				try {
					cities.add(new EstCity(arrCities.getJSONObject(i)));
				} catch (JSONException e) {
					// A malformed city is logged and dropped, and the loop goes on with the next
					// one.
					Logger.logExceptionDetails(EstCityListResponse.class.getSimpleName(),
							"City format incorrect", e);
				}
			}
		}
	}

}
