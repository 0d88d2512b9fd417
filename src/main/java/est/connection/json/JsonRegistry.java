/*
 * Maps model names to prototype JsonModels and to one update listener per name. dispatch splits a
 * string holding several one-key JSON objects. parse turns each object into a fresh model of the
 * registered type, and the listener registered under that name receives it. Nested objects whose
 * keys are also registered names are replaced by models of their own. The maps are plain HashMaps
 * with no locking.
 */
package est.connection.json;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class JsonRegistry {
	private HashMap<String, JsonModel>			models;
	private HashMap<String, UpdateListener>	listeners;

	public interface UpdateListener {
		void onUpdate(JsonModel model);
	}

	public JsonRegistry() {
		models = new HashMap<String, JsonModel>();
		listeners = new HashMap<String, UpdateListener>();
	}

	/**
	 * Registering a second model with the same name replaces both the earlier prototype and its
	 * listener.
	 */
	public JsonRegistry register(JsonModel model, UpdateListener listener) {
		models.put(model.getName(), model);
		listeners.put(model.getName(), listener);
		return this;
	}

	public JsonModel create(String name) {
		JsonModel model = models.get(name);
		if (model == null) {
			return null;
		}
		// The result comes from the prototype's createEmpty rather than being the registered
		// prototype itself.
		return model.createEmpty();
	}

	public JsonModel parse(String data) {
		JSONObject obj;
		try {
			obj = new JSONObject(data);
		} catch (Exception ex) {
			return null;
		}
		// Only a top-level object with exactly one key is accepted, and that key selects the model
		// type.
		if (obj.length() != 1) {
			return null;
		}
		String name = (String) obj.keys().next();
		try {
			JSONObject content = obj.getJSONObject(name);
			resolveNested(content);
			JsonModel model = create(name);
			// For an unregistered name create returns null, and the resulting exception is caught,
			// so parse returns null.
			model.setJson(content);
			return model;
		} catch (Exception e) {
		}
		return null;
	}

	public void dispatch(String dataString) {
		for (int prev = 0; prev < dataString.length();) {
			// Objects are split at a closing brace followed by a newline, an opening brace and a
			// quote. For {"a":{}} followed by a newline and {"b":{}}, next is 7, the slice is
			// indices 0 to 7, and the last slice runs to the end of the string.
			int next = dataString.indexOf("}\n{\"", prev);
			if (next < 0) next = dataString.length() - 1;

			String data = dataString.substring(prev, next + 1);
			JsonModel model = parse(data);
			if (model != null) {
				String fn = model.getName();
				UpdateListener uk = listeners.get(fn);
				if (uk != null) uk.onUpdate(model);
			}

			// Skips the brace and the newline so prev lands on the next opening brace; after the
			// last slice prev passes the length and the loop ends.
			prev = next + 2;
		}
	}

	// Replaces nested objects with registered models, rescanning after each replacement.
	private void resolveNested(JSONObject json) {
		boolean found;
		do {
			found = false;

			try {
				for (Iterator<?> iter = json.keys(); iter.hasNext();) {
					String key = (String) iter.next();
					Object value = json.get(key);
					if (value instanceof JSONObject) {
						// Inner objects are resolved before the outer key is checked, so deeper
						// registered objects become models first.
						resolveNested((JSONObject) value);
						JsonModel model = create(key);
						if (model == null) continue;
						found = true;
						model.setJson((JSONObject) value);
						// The replaced value is now a JsonModel, so rescans skip it; the break
						// keeps the iterator from continuing after put changes the object, and the
						// loop ends when a full pass replaces nothing.
						json.put(key, model);
						break;
					}
				}
			} catch (Exception ex) {
				// Any error ends resolution and keeps the replacements already made.
				break;
			}
		} while (found);
	}
}
