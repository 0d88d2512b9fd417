/*
 * Parses a country list response: the result block is read first, and est-countries is turned into
 * EstCountry objects only when that result reports success.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.json.EstCountry;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstCountryListResponse extends SMapJSON {
	
	/**
	 * Begins with state 1, so a check before onChanged runs reports failure.
	 */
	private EstResult result=new EstResult();
	private ArrayList<EstCountry> countries;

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

	public EstCountryListResponse(String string) {
		loadFromString(string);
	}

	@Override
	protected void onChanged() {
		result=new EstResult((JSONObject)getObject("result"));
		// A fresh list is made on each change; when the result is not a success, or the array is
		// missing or empty, it stays empty.
		countries=new ArrayList<>();
		JSONArray arrCountries=getJsonArray("est-countries");
		if(result.isSuccess() && arrCountries!=null && arrCountries.length()>0){
			for(int i=0;i< arrCountries.length();i++){
				try {
					countries.add(new EstCountry(arrCountries.getJSONObject(i)));
				} catch (JSONException e) {
					// An entry that fails to parse is logged and left out.
					Logger.logExceptionDetails(EstCountryListResponse.class.getSimpleName(),
							"country format incorrect", e);
				}
			}
		}
	}

}
