/*
 * Base class for named models backed by one JSONObject, with every member guarded by the instance
 * monitor. loadFromString, setJson and mergeFrom each replace or update the content and then call
 * the onChanged hook so subclasses can react. The typed getters return a default or null when a
 * key is missing or has the wrong type. Subclasses supply getName, which toJsonString uses as the
 * single wrapping key, and createEmpty, which JsonRegistry uses to build fresh instances.
 */
package est.connection.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel {
	/**
	 * Null until a setter or putValue runs; isEmpty and toJsonString handle the null case, and the
	 * getInt-style readers fall back to their defaults through their catch blocks.
	 */
	protected JSONObject	data;

	public synchronized void loadFromString(String dataString) {
		// Null and malformed input both leave an empty object rather than keeping the previous
		// data, and onChanged still fires.
		try {
			if (dataString != null) {
				data = new JSONObject(dataString);
			} else {
				data = new JSONObject();
			}
		} catch (JSONException e) {
			data = new JSONObject();
		}
		onChanged();
	}

	/**
	 * The given object is stored by reference, so later edits made through either holder are seen
	 * by both.
	 */
	public synchronized void setJson(JSONObject json) {
		if (json == null) {
			data = new JSONObject();
		} else {
			data = json;
		}
		onChanged();
	}

	public synchronized void mergeFrom(JsonModel model) {
		JSONObject json = model.getJson();
		// Keys that hold JSON null in the source are removed here, and every other key overwrites
		// the local value; a failed put, such as a non-finite double, only prints the stack trace
		// before moving to the next key.
		for (Iterator<?> iter = json.keys(); iter.hasNext();) {
			String key = (String) iter.next();

			try {
				if (json.isNull(key)) {
					data.remove(key);
				} else {
					Object value = json.get(key);
					if (value instanceof Integer) {
						data.put(key, (Integer) value);
					} else if (value instanceof Long) {
						data.put(key, (Long) value);
					} else if (value instanceof Float) {
						data.put(key, (Float) value);
					} else if (value instanceof Double) {
						data.put(key, (Double) value);
					} else if (value instanceof String) {
						data.put(key, (String) value);
					} else {
						data.put(key, value);
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		onChanged();
	}

	public synchronized JSONObject getJson() {
		return data;
	}

	/**
	 * Empty hook, called with the monitor held at the end of each bulk change; put, putValue and
	 * remove do not call it.
	 */
	protected synchronized void onChanged() {
	}

	protected synchronized int getInt(String name, int defaultValue) {
		try {
			// Missing or non-numeric values throw inside the try, and the catch falls through to
			// defaultValue.
			return data.getInt(name);
		} catch (Exception ex) {
		}
		return defaultValue;
	}

	protected synchronized long getLong(String name, long defaultValue) {
		try {
			return data.getLong(name);
		} catch (Exception ex) {
		}
		return defaultValue;
	}

	protected synchronized double getDouble(String name, double defaultValue) {
		try {
			return data.getDouble(name);
		} catch (Exception ex) {
		}
		return defaultValue;
	}

	protected synchronized Object getObject(String name) {
		try {
			return data.get(name);
		} catch (JSONException ex) {
		}
		return null;
	}

	protected synchronized JSONArray getJsonArray(String name) {
		try {
			return data.getJSONArray(name);
		} catch (Exception ex) {
		}
		return null;
	}

	protected synchronized void putValue(String key, Object value) {
		if (data == null) {
			data = new JSONObject();
		}
		try {
			data.put(key, value);
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike getLong, this returns null for a missing or JSON-null key and for any non-Number
	 * value; other Number types are converted, so 2.7 gives 2.
	 */
	protected synchronized Long optLong(String key) {
		try {
			if (data.isNull(key)) return null;
			final Object v = data.get(key);
			if (v == null) return null;
			if (v instanceof Long) return (Long) v;
			if (v instanceof Number) return ((Number) v).longValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	protected synchronized Integer optInteger(String key) {
		try {
			if (data.isNull(key)) return null;
			final Object v = data.get(key);
			if (v == null) return null;
			if (v instanceof Integer) return (Integer) v;
			if (v instanceof Number) return ((Number) v).intValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	protected synchronized Float optFloat(String key) {
		try {
			if (data.isNull(key)) return null;
			final Object v = data.get(key);
			if (v == null) return null;
			if (v instanceof Float) return (Float) v;
			if (v instanceof Number) return ((Number) v).floatValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	protected synchronized Double optDouble(String key) {
		try {
			if (data.isNull(key)) return null;
			final Object v = data.get(key);
			if (v == null) return null;
			if (v instanceof Double) return (Double) v;
			if (v instanceof Number) return ((Number) v).doubleValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	protected synchronized String optString(String key) {
		try {
			// isNull is true both for an absent key and for a JSON null, so both give null here.
			if (data.isNull(key)) return null;
			return data.getString(key);
		} catch (Exception ex) {
		}
		return null;
	}

	protected synchronized String optStringOr(String key, String def) {
		final String res = optString(key);
		return res != null ? res : def;
	}

	public abstract JsonModel createEmpty();

	public synchronized String toJsonString() {
		if (data != null) {
			// Wraps the data in a one-key object named by getName; for example, a name of cfg with
			// data {"a":1} gives {"cfg":{"a":1}}.
			return "{" + '"' + getName() + "\":" + data.toString() + '}';
		} else {
			return "{" + '"' + getName() + "\":{}}";
		}
	}

	/**
	 * Unlike setJson and the other bulk setters, this does not trigger onChanged.
	 */
	public synchronized void put(String key, Object value) {
		putValue(key, value);
	}

	public synchronized void remove(String key) {
		data.remove(key);
	}

	protected synchronized float getFloat(String key, float defaultValue) {
		// Reads through optFloat, so any Number is converted to float, and missing, null or
		// non-numeric values give defaultValue.
		final Float v = optFloat(key);
		return v != null ? v : defaultValue;
	}

	public abstract String getName();

	public synchronized boolean isEmpty() {
		// True when no data has been set or when the object has no keys.
		return data == null || data.length() == 0;
	}
}
