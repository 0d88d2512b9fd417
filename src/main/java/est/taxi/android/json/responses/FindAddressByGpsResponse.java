/*
 * Parses a GPS address lookup: onChanged reads the result block and, only when its state is 0,
 * turns house-addresses into LocalApiPsgrAddr objects.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.json.LocalApiPsgrAddr;
import est.taxi.android.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindAddressByGpsResponse extends SMapJSON{
    
	private EstResult result;
	/**
	 * The same list for the object's whole life; getHouseAddresses returns it directly, so callers
	 * see any later rebuild.
	 */
	private ArrayList<LocalApiPsgrAddr> houseAddresses=new ArrayList<LocalApiPsgrAddr>();
	
	@Override
	protected void onChanged() {
		super.onChanged();
		if(isEmpty()){
			return;
		}
		result=new EstResult();
		result.setJson((JSONObject) getObject("result"));
		// Cleared before the state check, so a failed lookup leaves the list empty instead of
		// keeping the previous addresses.
		houseAddresses.clear();
		// A state of 0 is the same condition that isSuccess checks.
		if(result.getResultState()==0){
			JSONArray jsonArr=getJsonArray("house-addresses");
			if(jsonArr!=null && jsonArr.length()>0){
				for(int i=0;i<jsonArr.length();i++){
					try {
						houseAddresses.add(new LocalApiPsgrAddr(jsonArr.getJSONObject(i)));
					} catch (JSONException e) {
						// An address that fails to parse is logged and skipped.
						Logger.logException(FindAddressByGpsResponse.class.getSimpleName(), "", e);
					}
				}
			}
		}
	}

	public EstResult getResult() {
		return result;
	}

	public ArrayList<LocalApiPsgrAddr> getHouseAddresses() {
		return houseAddresses;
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
