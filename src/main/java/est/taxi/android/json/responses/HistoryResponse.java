/*
 * Builds nothing ahead of time: each call to getResult or getItems makes new objects from the
 * stored JSON.
 */
package est.taxi.android.json.responses;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.json.HistorycalOrder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryResponse extends SMapJSON{
    
	public HistoryResponse(String jsonStr){
		loadFromString(jsonStr);
	}
	
	@Override
	public String getName() {
		return null;
	}

	@Override
	public JsonModel createEmpty() {
		return null;
	}
	
	public EstResult getResult(){
		return new EstResult((JSONObject) getObject("result"));
	}
	
	/**
	 * Returns null, not an empty list, when items is missing or empty. Otherwise the list is sized
	 * to the array and any element that fails to parse is left out.
	 */
	public ArrayList<HistorycalOrder> getItems(){
		JSONArray array=getJsonArray("items");
		if(array==null || array.length()==0){
			return null;
		}
		ArrayList<HistorycalOrder> ret=new ArrayList<HistorycalOrder>(array.length());
		for(int i=0;i<array.length();i++){
			try {
				ret.add(new HistorycalOrder(array.getJSONObject(i)));
			} catch (JSONException e) {
			}
		}
		return ret;
	}

}
