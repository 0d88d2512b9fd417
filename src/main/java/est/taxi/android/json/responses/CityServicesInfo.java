/*
 * Turns a city's service listing into typed objects: onChanged reads the city name and rebuilds
 * the taxiServices list from the ITEMS array, one TaxiServiceInfo per element, holding the list's
 * own lock while it does so.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.json.TaxiServiceInfo;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CityServicesInfo extends SMapJSON{
    
	/**
	 * Final so that it can serve as its own lock; it is cleared and refilled in place rather than
	 * replaced.
	 */
	private final ArrayList<TaxiServiceInfo> taxiServices=new ArrayList<TaxiServiceInfo>();
	
	@Override
	protected void onChanged() {
		// Empty JSON returns early and leaves the earlier name and list as they were.
		if(isEmpty()){
			return;
		}
		cityName=optString("CITY_NAME");
		synchronized(taxiServices){
			taxiServices.clear();
			JSONArray arr=getJsonArray("ITEMS");
			if(arr!=null && arr.length()>0){
				for(int i=0;i<arr.length();i++){
					try {
						taxiServices.add(new TaxiServiceInfo(arr.getJSONObject(i)));
					} catch (JSONException e) {
						// A malformed element is logged and skipped, so the list can be shorter
						// than ITEMS.
						Logger.logExceptionDetails(CityServicesInfo.class.getSimpleName(),"error in taxi services list", e);
					}
				}
			}
		}
	}
	
	public CityServicesInfo(){
		
	}
	
	public CityServicesInfo(String jsonStr){
		loadFromString(jsonStr);
	}
	
	@Override
	public JsonModel createEmpty() {
		return null;
	}

	@Override
	public String getName() {
		return "city-sevice-info";
	}
	
	private String cityName;

}
