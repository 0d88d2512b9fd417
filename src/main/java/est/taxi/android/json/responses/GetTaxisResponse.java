/*
 * Parses a taxi list: onChanged reads the result block and rebuilds taxis from the taxis array,
 * one PassengerProfile per element. The list is filled whether or not the result reports success.
 * getTaxis takes a copy under the same lock, so a caller gets a snapshot rather than a list that
 * is being refilled.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTaxisResponse extends SMapJSON{
    
	private EstResult result;
	/**
	 * Final so that it can act as the lock shared by onChanged and getTaxis.
	 */
	private final ArrayList<PassengerProfile> taxis=new ArrayList<PassengerProfile>();
	private static final String TAG=GetTaxisResponse.class.getSimpleName();
	
	@Override
	protected void onChanged() {
		result=new EstResult((JSONObject) getObject("result"));
		synchronized(taxis){
			// Cleared and filled inside one synchronized block, so a reader waits until the
			// rebuild is complete.
			taxis.clear();
			JSONArray arrTaxis=getJsonArray("taxis");
			if(arrTaxis!=null && arrTaxis.length()>0){
				for(int i=0;i<arrTaxis.length();i++){
					try {
						taxis.add(new PassengerProfile(arrTaxis.getJSONObject(i)));
					} catch (JSONException e) {
						Logger.logExceptionDetails(TAG, "", e);
					}
				}
			}
		}
	}

	public EstResult getResult() {
		return result;
	}

	public ArrayList<PassengerProfile> getTaxis() {
		synchronized(taxis){
			// The copy is made while the lock is held, and later changes by the caller do not
			// reach the stored list.
			return new ArrayList<PassengerProfile>(taxis);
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
