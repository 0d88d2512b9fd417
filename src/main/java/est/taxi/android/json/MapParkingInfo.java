/*
 * Parses a parking area record (id, name, coordinates) and turns its array of cars into MapCarInfo
 * objects, rebuilt on every change. The car list is exposed only through counts and copies, and
 * each access locks on the current list.
 */
package est.taxi.android.json;

import android.location.Location;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Информация о площадке с водилами.
 */
public class MapParkingInfo extends SMapJSON {
	
	private Long areaId;
	private String areaName;
	private Double longitude;
	private Double latitude;
	private Double altitude;
	private ArrayList<MapCarInfo> cars;
	
	public MapParkingInfo(JSONObject json) { 
		setJson(json);
	} 

	@Override
	public JsonModel createEmpty() {
		return new MapParkingInfo(null); 
	}
	
	@Override
	protected void onChanged() {
		// An empty model keeps the previous fields and car list.
		if (isEmpty()) {return;}
		
		areaId 		= optLong("id_area");
		areaName 	= optString("area_name");
		longitude 	= optDouble("lon");
		latitude 	= optDouble("lat");
		altitude 	= optDouble("alt");
		
		// A new list is made on each change, so copies already returned by getCars keep the old
		// cars.
		cars = new ArrayList<MapCarInfo>();
		synchronized (cars) {
			cars.clear();
			
			final JSONArray carsJson = getJsonArray("cars");
			if (carsJson != null && carsJson.length() > 0) {
				final int count = carsJson.length();
				for (int i = 0; i < count; i++) {
					try {
						// A bad entry is logged and skipped, and the rest of the array is still
						// read.
						final MapCarInfo car = new MapCarInfo(carsJson.getJSONObject(i));
						cars.add(car);
					} catch (JSONException e) {
						Logger.logExceptionDetails("MapParkingInfo", "", e);
					} 
				}
			}
		}
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public int getCarCount() {
		if (cars == null) {cars = new ArrayList<MapCarInfo>();}
		synchronized (cars) {
			return cars.size();
		}
	}
	
	public int getFreeCarCount() {
		if (cars == null) {cars = new ArrayList<MapCarInfo>();}
		
		int count = 0;
		synchronized (cars) {
			for (MapCarInfo car : cars) {
				// Status 3 is the id that MapCarInfo draws with the free pin.
				if (car.getStatusId() == 3) {
					count++;
				}
			}
		}
		
		return count;
	}
	
	public ArrayList<MapCarInfo> getCars() {
		if (cars == null) {cars = new ArrayList<MapCarInfo>();}
		synchronized (cars) {
			// Returns a copy, so callers can iterate or change it without touching the list that
			// onChanged rebuilds.
			return new ArrayList<MapCarInfo>(cars);
		}
	}
	
	public Location toLocation() {
		final Location location = new Location("EST_RECONSTRUCTED_LOCATION_PROVIDER");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Override
	public String getName() {
		return null;
	}
}
