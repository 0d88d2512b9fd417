/*
 * Holds a passenger profile: the city, settlement, main city, taxi service, default flag and the
 * server list for that taxi. Its JSON can come from a raw string, an existing JSONObject, or a
 * Taxi response serialized with Gson. onChanged copies the JSON values into private fields, and
 * the getters, equals and hashCode work only on those cached fields. When the JSON gives no
 * profile type, onChanged works one out from whether a taxi id and hosts are present.
 */
package est.taxi.android.json;

import com.google.gson.Gson;

import app.auth.Responses.Taxi;
import est.connection.data.EstServerList;
import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Объект, содержащий информацию о профиле пассажира
 */
public class PassengerProfile extends SMapJSON {

	/**
	 * Each of these ids is -1 when its key is missing from a non-empty JSON.
	 */
	private long cityId;
	private long settlementId;
	private long mainCityId;

	private long taxiId;

    private String cityName;
    private String settlementName;
    private String taxiName;

	/**
	 * Only the value 1 makes isDefault() return true.
	 */
	private int isDefault = 0;
    /**
     * Starts as an empty list and is replaced only when the JSON has at least one host, so a
     * reload without hosts keeps the previous list.
     */
    private EstServerList servers = new EstServerList();

    private int profileType = 0;

	public PassengerProfile(String jsonString){
		this.loadFromString(jsonString);
	}

	public PassengerProfile(JSONObject startJson) {
		this.setJson(startJson);
	}

	/**
	 * Gson turns the Taxi object into a JSON string, and that string is then parsed like any
	 * other, so the keys read in onChanged must match Gson's field names for Taxi.
	 */
	public PassengerProfile(Taxi taxiInfo) {
		this(new Gson().toJson(taxiInfo));
    }

	@Override
	public JsonModel createEmpty() {
		return new PassengerProfile((String) null);
	}

    @Override
    protected void onChanged() {
        super.onChanged();
		// An empty model leaves every field at its current value.
		if (this.isEmpty()) return;

        cityId = getLong("city-id", -1);
		cityName = optString("city-name");

		settlementId = getLong("settlement-id", -1);
		settlementName = optString("settlement-name");

		mainCityId = getLong("main-city-id", -1);

		taxiId = getLong("taxi-id", -1);
		
        taxiName = optString("taxi-name");

		isDefault = getInt("is-default", 0);

        JSONArray hosts = getJsonArray("hosts");
        String[] serversAddrsArray = null;
        // A host whose "ip" or "port-tcp" can't be read leaves a null slot in the array, and the
        // loop goes on with the next host.
        if (hosts != null && hosts.length() > 0) {
            serversAddrsArray = new String[hosts.length()];
            for (int i = 0, cnt = hosts.length(); i < cnt; i++) {
                try {
                    JSONObject jso = hosts.getJSONObject(i);
                    // For example, ip "a" and port-tcp 5000 become the entry "a:5000".
                    serversAddrsArray[i] = jso.getString("ip") + ":" + jso.getInt("port-tcp");
                } catch (JSONException ignored) {}
            }
        }
        if (serversAddrsArray != null) {
            servers = new EstServerList(serversAddrsArray);
        }

		profileType = getInt("profile-type", 0);
		// тип профиля не задан: определяем по наличию такси и серверов
		if(profileType == 0){
			// Traced: taxi-id missing gives type 1; taxi-id 7 with no hosts, or an empty hosts
			// array, gives 3; taxi-id 7 with hosts gives 2.
			if (taxiId == -1) {
				profileType = 1;
			} else if (serversAddrsArray == null) {
                profileType = 3;
			} else {
				profileType = 2;
			}
		}
    }

    public long getCityId() {
		return cityId;
	}

    public String getCityName() {
        return cityName;
    }

	public long getSettlementId() {
		return settlementId;
	}

    public String getSettlementName() {
        return settlementName;
    }

	public long getTaxiId() {
		return taxiId;
	}

    public String getTaxiName() {
        return taxiName;
    }

	public long getMainCityId() {
		return mainCityId;
	}

	public EstServerList getServers() {
        return servers;
    }

	/**
	 * Writes the type into the JSON as well as the field, so a later reload reads this nonzero
	 * type instead of inferring one.
	 */
	public void setProfileType(int profileType){
		putValue("profile-type",profileType);
		this.profileType = profileType;
	}

	public int getProfileType() {
        return profileType;
    }

	public boolean isDefault(){
		return isDefault == 1;
    }

	/**
     * Сравнение двух объектов
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

		// Compares the cached fields only, not the raw JSON; the server lists are compared with
		// EstServerList.equals.
		PassengerProfile other = (PassengerProfile) o;
        if (cityId != other.cityId) return false;
		if (settlementId != other.settlementId) return false;
		if (taxiId != other.taxiId) return false;
		if (isDefault != other.isDefault) return false;
		if (profileType != other.profileType) return false;
		if (mainCityId != other.mainCityId) return false;

        if (!valuesEqual(cityName, other.cityName)) return false;
		if (!valuesEqual(settlementName, other.settlementName)) return false;
		if (!valuesEqual(taxiName, other.taxiName)) return false;
        if (!valuesEqual(servers, other.servers)) return false;

		return true;
	}

	/**
	 * Null-safe equality: two nulls are equal, and one null never equals a non-null value.
	 */
	private boolean valuesEqual(Object o1, Object o2) {
		if (o1 == null && o2 == null) return true;
		if (o1 == null || o2 == null) return false;
		return o1.equals(o2);
	}

	@Override
	public int hashCode() {
		// Mixes the same fields that equals compares, so equal profiles hash alike; the long ids
		// are cut to int and any int overflow wraps around.
		int result = 11;
		result += cityName == null ? 1 : cityName.hashCode();
		result *= 13;
		result += settlementName == null ? 1 : settlementName.hashCode();
		result *= 19;
		result += taxiName == null ? 1 : taxiName.hashCode();
		result *= 21;
        result += servers == null ? 1 : servers.hashCode();
		result *= 23;
		result += isDefault;
		result *= 27;
		result += profileType;
		result *= 33;
		result += (int)cityId;
		result *= 35;
		result += (int)taxiId;
		result *= 37;
		result += (int)settlementId;
		result *= 39;
		result += (int)mainCityId;
		return result;
	}

    @Override
    public String getName() {
        return "passenger-profile";
    }
}
