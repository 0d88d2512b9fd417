/*
 * Reads one past order from a JSON record with upper-case keys. Addresses, car details, distance
 * and duration are derived from the raw fields on each call rather than cached. A separate integer
 * state lives beside the JSON, is never read from it, and is set only by the int constructor or
 * setState.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

import org.json.JSONObject;

public class HistorycalOrder extends SMapJSON {

	private int state = 0;
	
	public HistorycalOrder(int state) {
		this.state = state;
	}
	
	public HistorycalOrder(JSONObject value) {
		setJson(value);
	}
	
	public Long getOrderId() {
		return optLong("ID_ORDER");
	}
	
	public String getCarName() {
		return optString("CAR_NAME");
	}

	public int getOrderStatus() {
		return getInt("ID_ORDER_STATUS", 0);
	}

	public long getStartTime() {
		return getLong("START_DT", 0);
	}
	
	public long getFinishTime() {
		return getLong("FINISH_DT", 0);
	}
	
	public String getFromAddress() {
		// A non-empty QUICK_ADDRESS_FROM wins over ADDRESS_FROM; an empty quick address falls
		// through to the full one, and getToAddress works the same way.
		final String quick = optString("QUICK_ADDRESS_FROM");
		if (quick != null && quick.length() > 0) {
			return quick;
		}
		
		return optString("ADDRESS_FROM");
	}
	
	public String getToAddress() {
		final String quick = optString("QUICK_ADDRESS_TO");
		if (quick != null && quick.length() > 0) {
			return quick;
		}
		
		return optString("ADDRESS_TO");
	}

	public String getOfficeName() {
		return optString("OFFICE_NAME");
	}
	
	public String getCityName() {
		return optString("CITY_NAME");
	}
	
	public int getPaySum() {
		return getInt("PAY_SUM", 0);
	}

	/**
	 * @return длина поездки в кмах.
	 */
	public int getDistanceKm() {
		// Integer division truncates: a DISTANCE of 12999 gives 12, not 13.
		return (int) (getLong("DISTANCE", 0) / 1000L);
	}
	
	/**
	 * @return продолжительность поездки в минутах.
	 */
	public int getDurationMinutes() {
		// Truncates toward zero: a start of 0 and a finish of 150000 give 2 minutes.
		return (int) ((getFinishTime() - getStartTime()) / 60000L);
	}
	
	public String getCarDescription() {
		final String model = optString("CAR_MODEL");
		final String brand = optString("CAR_BRAND");
		// Brand and model are used only when both are present. Otherwise CAR_NAME is split at its
		// last space: "Blue Sedan X123" gives "Blue Sedan" here and "X123" from getCarRegNumber.
		if (model != null && brand != null) {
			return brand + " " + model;
		}
		
		final String name = getCarName();
		if (name == null) {return null;}
		
		final int index = name.lastIndexOf(" ");
		// A name with no space is returned whole.
		if (index == -1) {return name;}
		
		return name.substring(0, index);
	}
	
	public String getCarColor() {
		final String color = optString("CAR_COLOR");
		return color == null? "" : color;
	}
	
	public String getCarRegNumber() {
		final String regNum = optString("CAR_REGNUM");
		if (regNum != null) {return regNum;}
		
		final String name = getCarName();
		if (name == null) {return null;}
		
		final int index = name.lastIndexOf(" ");
		// With no space there is no number part, so null is returned.
		if (index == -1) {return null;}
		
		return name.substring(index + 1);
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @return детали расчета стоимости поездки.
	 */
	public PsgrCalcCostResult.Details getCostDetails() {
		// The cast assumes TRIP_COST_CALCULATION_RESULT holds a JSON object; when it is absent,
		// null is returned instead of empty details.
		final JSONObject resultOfCostCalculation = (JSONObject) getObject("TRIP_COST_CALCULATION_RESULT");
		return resultOfCostCalculation == null ? null : new PsgrCalcCostResult.Details(resultOfCostCalculation);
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
