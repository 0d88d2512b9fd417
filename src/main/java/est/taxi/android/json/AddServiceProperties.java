/*
 * Feeds each object of the "add-service-properties" array into ServiceCatalog whenever the model
 * changes, so the catalog, not this object, holds the parsed service data.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.log.Logger;
import est.taxi.android.utils.ServiceCatalog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddServiceProperties extends SMapJSON {

	@Override
	public JsonModel createEmpty() {
		return new AddServiceProperties();
	}

	@Override
	protected synchronized void onChanged() {
		// Any exception is logged and ends the loop; entries loaded before it stay in the catalog.
		try {
			final JSONArray services = getJsonArray("add-service-properties");
			
			final int count = services.length();
			for (int i = 0; i < count; i++) {
				final JSONObject prop = services.getJSONObject(i);
				ServiceCatalog.load(prop);
			}
			
		} catch (Exception e) {
			Logger.logException("test", "", e);
		}
	}

	@Override
	public String getName() {
		return "psgr-add-service-properties";
	}

}
