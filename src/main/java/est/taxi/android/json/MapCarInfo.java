/*
 * Wraps one car's map JSON (position, status, and driver, organisation and car texts) and adds a
 * cached distance to a reference location. updateDistance computes that distance with
 * computeDistance and stores it. getDistance and getDistanceText read the cached value, so they
 * reflect the last update call, not the current JSON.
 */
package est.taxi.android.json;

import android.location.Location;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.R;

import org.json.JSONObject;

public class MapCarInfo extends SMapJSON {

	/**
	 * Meters to the last location given to updateDistance, or null when unknown or reset.
	 */
	private Double distance;

	public MapCarInfo(String value) {
		loadFromString(value);
	}

	public MapCarInfo(JSONObject json) {
		setJson(json);
	}

	@Override
	public JsonModel createEmpty() {
		return new MapCarInfo((String)null);
	}
	
	public int getStatusId() {
		return getInt("id_status", 0);
	}
	
	public Location toLocation() {
		final Location location = new Location("EST_RECONSTRUCTED_LOCATION_PROVIDER");
		location.setLongitude(getLongitude());
		location.setLatitude(getLatitude());
		return location;
	}
	
	public double getLongitude() {
		return getDouble("lon", 0);
	}
	
	public double getLatitude() {
		return getDouble("lat", 0);
	}
	
	/**
	 * @return иконка для маркера машины при таком статусе водилы.
	 */
	public int getMarkerResource() {
		// Status ids 3 to 9 each have their own pin; any other id, including the 0 read when
		// id_status is missing, shows the lost pin.
		switch(getStatusId()) {
		case 3:
			return R.drawable.ic_map_pin_free;
		case 4:
			return R.drawable.ic_map_pin_run;
		case 5:
			return R.drawable.ic_map_pin_arrive;
		case 6:
			return R.drawable.ic_map_pin_busy;
		case 7:
			return R.drawable.ic_map_pin_repair;
		case 8:
			return R.drawable.ic_map_pin_lunch;
		case 9:
			return R.drawable.ic_map_pin_onwheels;
		}
		return R.drawable.ic_map_pin_lost;
	}
	
	/**
	 * @return имя водилы.
	 */
	public String getDriverName() {
		return optStringOr("driver_name", "");
	}
	
	/**
	 * @return статус.
	 */
	public String getStatus() {
		return optStringOr("status", "");
	}
	
	public String getOrganizationName() {
		return optStringOr("organization_name", "");
	}
	
	public String getCarName() {
		return optStringOr("car_name", "");
	}
	
	public String getCarNumber() {
		return optStringOr("car_number", "");
	}
	
	public String getCarLarge() {
		return optStringOr("car_large", "");
	}
	
	public long getCarId() {
		// Returns -1 when id_car is missing.
		return getLong("id_car", -1);
	}
	
	/**
	 * @return дистанция до машинки в метрах, 999999, если не готово
	 */
	public long getDistance() {
		return distance != null? distance.longValue() : 999999;
	}
	
	/**
	 * @return дистанцию (или null, если не готово) в виде форматированной строки
	 */
	public String getDistanceText() {
		// Kilometers with one truncated decimal: 12345.6 m gives 12 and 345 / 100 = 3, so "12.3";
		// 999 m gives "0.9".
		return distance != null? ((int)(distance / 1000)) + "." + ((int)(distance % 1000) / 100) : null;
	}

	/**
	 * Обновить дистанцию. 
	 * @param location - местоположение, относительно которого нужно посчитать дистанцию (или null для сброса).
	 */
	public void updateDistance(Location location) {
		if (location == null) {
			distance = null;
			return;
		}
		
		final double lat = getLatitude();
		final double lng = getLongitude();
		
		// A 0,0 pair on either side counts as no position, so the distance is cleared rather than
		// measured to that point.
		if ((lat == 0 && lng == 0) ||
			(location.getLatitude() == 0 && location.getLongitude() == 0)) {
			distance = null;
			return;
		}
		
		distance = computeDistance(lat, lng, location.getLatitude(), location.getLongitude());
	}

	/**
	 * Проверить, есть ли в этом автомобиле позиция (не обязательно корректная).
	 */
	public boolean hasCoordinates() {
		// Stricter than updateDistance: here a zero in either coordinate counts as no position,
		// while updateDistance rejects a point only when both are zero.
		return getLatitude() != 0 && getLongitude() != 0;
	}

	/**
	 * @return расстояние между точками на поверхности Земли в метрах.
	 */
	public double computeDistance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine formula on a sphere of this radius in meters. One degree of latitude at equal
		// longitude gives 2 * 0.0087266 rad * 6372795, about 111226 m.
		final double EARTH_RADIUS = 6372795.0;

		final double lat1R = lat1 * Math.PI / 180f;
		final double lat2R = lat2 * Math.PI / 180f;

		final double deltaLat = (lat2R - lat1R) / 2.0;
		final double d1 = Math.sin(deltaLat) * Math.sin(deltaLat);

		// The sign of the longitude difference does not matter, since it is squared through sin *
		// sin.
		final double deltaLng = (lng1 * Math.PI / 180f - lng2 * Math.PI / 180f) / 2;
		final double d2 = Math.cos(lat1R) * Math.cos(lat2R) *
				Math.sin(deltaLng) * Math.sin(deltaLng);

		final double power = d1 + d2;
		return 2.0 * Math.asin(Math.sqrt(power)) * EARTH_RADIUS;
	}

	@Override
	public String getName() {
		return null;
	}
}
