/*
 * Holds a route as two point lists parsed from the "coords" and "coords_source" arrays, each
 * cleared and refilled on change under its own lock. getLocations turns the first list into
 * Location objects and getSourceRoutePoints copies the second, so callers never hold the live
 * lists.
 */
package est.taxi.android.json;

import android.location.Location;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class OrderRoute extends SMapJSON {
	/**
	 * Final so that the lists used as locks stay the same objects across changes.
	 */
	private final ArrayList<RoutePoint> routeCoords = new ArrayList<RoutePoint>();
	private final ArrayList<RoutePoint> sourceCoords = new ArrayList<RoutePoint>();
	
	public OrderRoute() { 
		loadFromString((String)null);
	}
	
	@Override
	protected void onChanged() {
		synchronized (routeCoords) {
			routeCoords.clear();
			
			final JSONArray stepsJson = getJsonArray("coords");
			if (stepsJson != null && stepsJson.length() > 0) {
				final int count = stepsJson.length();
				for (int i = 0; i < count; i++) {
					// A point that fails to parse is logged and skipped; the other points keep
					// their order.
					try {
						final RoutePoint step = new RoutePoint(stepsJson.getJSONObject(i));
						routeCoords.add(step);
					} catch (JSONException e) {
						Logger.logExceptionDetails("taxi", "", e);
					}
				}
			}
		}
		
		// The two lists are refilled one after the other, so a reader can briefly see new route
		// points beside old source points.
		synchronized (sourceCoords) {
			sourceCoords.clear();
			
			final JSONArray stepsJson = getJsonArray("coords_source");
			if (stepsJson != null && stepsJson.length() > 0) {
				final int count = stepsJson.length();
				for (int i = 0; i < count; i++) {
					try {
						final RoutePoint step = new RoutePoint(stepsJson.getJSONObject(i));
						sourceCoords.add(step);
					} catch (JSONException e) {
						Logger.logExceptionDetails("taxi", "", e);
					}
				}
			}
		}
	}
	
	public ArrayList<Location> getLocations() {
		synchronized (routeCoords) {
			final ArrayList<Location> list = new ArrayList<Location>();
			for (RoutePoint point : routeCoords) {
				list.add(point.toLocation());
			}
			
			return list;
		}
	}
	
	public ArrayList<RoutePoint> getSourceRoutePoints() {
		synchronized (sourceCoords) {
			return new ArrayList<RoutePoint>(sourceCoords);
		}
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
