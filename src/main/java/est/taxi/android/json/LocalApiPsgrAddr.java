/*
 * Parses an address record with upper-case keys into fields, then converts it with toPsgrAddr into
 * the JSON text that PsgrAddr is built from. Missing ids default to -1, while strings and
 * coordinates come from the opt readers.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

import org.json.JSONObject;

public class LocalApiPsgrAddr extends SMapJSON {

	private String cityAbbreviation;
	private long buildingId;
	private Double longitude;
	private Double latitude;
	private long addressId;
	private long streetId;
	private String streetName;
	private String streetType;
	private String house;
	private long settlementId;
	private String cityName;
	private long cityId;
	private long mainSettlementId;

	public LocalApiPsgrAddr(JSONObject json) {
		setJson(json);
	}

	@Override
	protected void onChanged() {
		super.onChanged();
		if (isEmpty()) {
			return;
		}

		cityAbbreviation = optString("CITY_SOCR");
		streetName = optString("STREET_NAME");
		// buildingId is not read from the JSON; it is reset to -1 on each change.
		buildingId = -1;
		longitude = optDouble("LOC_LONGITUDE");
		latitude = optDouble("LOC_LATITUDE");
		settlementId = getLong("ID_SETTLEMENT", -1);
		cityId = getLong("ID_CITY", -1);
		cityName = optString("CITY_NAME");
		mainSettlementId = getLong("ID_MAIN_SETTLEMENT", -1);
		addressId = getLong("ID_ADDRESS", -1);
		streetType = optString("STREET_SOCR");
		streetId = getLong("ID_STREET", -1);
		house = optString("HOUSE");
	}

	/**
	 * Конвертация в адрес, который обрабатывается остальными частями приложения.
	 * @return адрес.
	 */
	public PsgrAddr toPsgrAddr() {
		String houseWithBuildingNumber = house;
		// Only a positive buildingId is appended, so house "12" with 3 gives "12/3".
		if (buildingId > 0) {
			houseWithBuildingNumber += "/" + buildingId;
		}
		// Text values go through JSONObject.quote, which escapes quotes and backslashes. Numbers
		// are inserted raw, so a null latitude or longitude becomes the JSON literal null. With
		// type "st", street "Main" and house "12", name is "st. Main 12" and street is "st. Main".
		return new PsgrAddr(String.format("{\"t\":5,\"id\":%s,\"street-id\":%s,\"name\":%s,\"street\":%s,\"house\":%s,\"lat\":%s,\"long\":%s,\"show-addr\":1}",
				addressId + "",
				streetId + "",
				JSONObject.quote(streetType + ". " + streetName + " " + houseWithBuildingNumber),
				JSONObject.quote(streetType + ". " + streetName),
				JSONObject.quote(String.valueOf(houseWithBuildingNumber)),
				latitude + "",
				longitude + ""));
	}
	
	public long getCityId() {
		return cityId;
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
