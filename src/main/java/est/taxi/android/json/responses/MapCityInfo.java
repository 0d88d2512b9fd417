/*
 * Parses a city's map data into two lists, cars from CARS and parkings from PARKINGS, both rebuilt
 * in onChanged. Each list has its own lock, and the getters return copies taken under that lock,
 * so a reader gets a complete snapshot rather than a list that is being refilled.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.json.MapCarInfo;
import est.taxi.android.json.MapParkingInfo;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MapCityInfo extends SMapJSON {
    
	public MapCityInfo(String _json){
		super();
		loadFromString(_json);
	}
	
	/**
	 * Final so that each list keeps serving as the same lock; its contents are replaced in place.
	 */
	private final ArrayList<MapCarInfo> cars=new ArrayList<MapCarInfo>();
	private final ArrayList<MapParkingInfo> parkings=new ArrayList<MapParkingInfo>();
	
	@Override
	public JsonModel createEmpty() {
		return new MapCityInfo(null);
	}
	
	@Override
	protected void onChanged() {
		// The two locks are taken one after the other and never nested, so no lock order between
		// them has to be kept.
		synchronized(cars){
			cars.clear();
			JSONArray jsonArr=getJsonArray("CARS");
			if(jsonArr!=null && jsonArr.length()>0){
				for(int i=0;i<jsonArr.length();i++){
					try {
						cars.add(new MapCarInfo(jsonArr.getJSONObject(i)));
					} catch (JSONException e) {
						// A car that fails to parse is logged and left out, and the remaining cars
						// still load.
						Logger.logExceptionDetails(MapCityInfo.class.getSimpleName(), "", e);
					}
				}
			}
		}
		synchronized(parkings){
			parkings.clear();
			JSONArray jsonArr=getJsonArray("PARKINGS");
			if(jsonArr!=null && jsonArr.length()>0){
				for(int i=0;i<jsonArr.length();i++){
					try {
						parkings.add(new MapParkingInfo(jsonArr.getJSONObject(i)));
					} catch (JSONException e) {
						// A parking entry that fails to parse is logged and left out in the same
						// way.
						Logger.logExceptionDetails(MapCityInfo.class.getSimpleName(), "", e);
					}
				}
			}
		}
	}
	
	/**
	 * Copies under the lock, so edits by the caller do not touch the stored list.
	 */
	public ArrayList<MapCarInfo> getCars(){
		synchronized(cars){
			return new ArrayList<MapCarInfo>(cars);
		}
	}
	
	public ArrayList<MapParkingInfo> getParkings(){
		synchronized(parkings){
			return new ArrayList<MapParkingInfo>(parkings);
		}
	}

	@Override
	public String getName() {
		return null;
	}

}
