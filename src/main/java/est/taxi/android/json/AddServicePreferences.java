/*
 * Pairs a service acronym with an integer state and keeps both in a JSON object under the keys
 * "acronym" and "state". An instance built from values can therefore be rebuilt through the JSON
 * constructor.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AddServicePreferences extends SMapJSON {

	private String acronym;
	private int state;

	public AddServicePreferences(JSONObject json) {
		setJson(json);
	}
	
	public AddServicePreferences(String acronym, int state) {
		this.acronym = acronym;
		this.state = state;
		
		// Uses the same keys onChanged reads, so the data survives a round trip. If a put fails,
		// the error is logged and the partly filled object is still stored.
		final JSONObject data = new JSONObject();
		try {
			data.put("acronym", this.acronym);
			data.put("state", this.state);
		} catch (JSONException e) {
			Logger.logException("AddServiceState", "", e);
		}
		setJson(data);
	}
	
	public String getAcronym() {
		return acronym;
	}

	public int getState() {
		return state;
	}
	
	@Override
	protected void onChanged() {
		super.onChanged();
		if (isEmpty()) {return;}

		acronym = optString("acronym");
		state = getInt("state", 0);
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
