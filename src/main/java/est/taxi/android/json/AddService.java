/*
 * Parses one additional-service record from JSON into public price fields and a default-on flag,
 * and maps its acronym to a drawable for an active or an inactive look. onChanged reads the held
 * JSON into the fields. The display name and the two visibility flags are looked up in
 * ServiceCatalog by the same acronym. The icon comes from two lazily built static tables shared by
 * all instances.
 */
package est.taxi.android.json;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.R;
import est.taxi.android.log.Logger;
import est.taxi.android.utils.ServiceCatalog;

import java.util.HashMap;

import org.json.JSONObject;

public class AddService extends SMapJSON {

	/**
	 * Acronym-to-drawable tables for the inactive and the active icon; both are built on the first
	 * getIconResource call and hold the same sixteen keys, so each known service has a matching
	 * pair.
	 */
	private static HashMap<String, Integer> INACTIVE_ICONS;
	private static HashMap<String, Integer> ACTIVE_ICONS;
	
	public String acronym;
	public int required;
	private int defaultOn;
	public double cost;
	public double costPerDistUnit;
	public double costPerMin;
	public double costPerMinDowntime;
	
	public AddService(JSONObject json) {
		setJson(json);
	}
	
	@Override
	protected void onChanged() {
		// An empty model leaves every field at its Java default: a null acronym and zero prices.
		if (isEmpty()) {return;}
		
		acronym 			= optString("add-service-acronym");
		Logger.error("test", "AddService " + acronym);
		
		// Missing numeric keys fall back to zero, so a service with no price data reads as zero
		// cost.
		required 			= getInt("is-required", 0);
		defaultOn 			= getInt("is-default-on", 0);
		cost 				= getDouble("cost", 0.0);
		costPerDistUnit 	= getDouble("add-cost-4-dist-unit", 0.0);
		costPerMin 			= getDouble("add-cost-4-min", 0.0);
		costPerMinDowntime 	= getDouble("add-cost-4-min-downtime", 0.0);
	}
	
	/**
	 * Icon for this instance's acronym; see getIconResource for how active is read.
	 */
	public int getIcon(int active) {
		return getIconResource(acronym, active);
	}
	
	/**
	 * Only active == 0 selects the inactive table; any other value, such as 1 or -1, selects the
	 * active one. An acronym absent from the table, or a null one, falls back to ic_addservice_18
	 * in the same state. For example, ("SERVICE_WIFI", 1) gives ic_addservice_14_a and ("UNKNOWN",
	 * 0) gives ic_addservice_18_d.
	 */
	public static int getIconResource(String acr, int active) {
		if (INACTIVE_ICONS == null) {
			INACTIVE_ICONS = new HashMap<String, Integer>();
			INACTIVE_ICONS.put("SERVICE_CHILD_SEAT",			R.drawable.ic_addservice_06_d);
			INACTIVE_ICONS.put("SERVICE_FEMALE_DRIVER",			R.drawable.ic_addservice_05_d);
			INACTIVE_ICONS.put("SERVICE_LARGE_TRUNK",			R.drawable.ic_addservice_03_d);
			INACTIVE_ICONS.put("SERVICE_UNIVERSAL_CAR",			R.drawable.ic_addservice_04_d);
			INACTIVE_ICONS.put("SERVICE_FOREIGN_CAR_ONLY",		R.drawable.ic_addservice_01_d);
			INACTIVE_ICONS.put("SERVICE_AIR_CONDITIONING",		R.drawable.ic_addservice_02_d);
			INACTIVE_ICONS.put("SERVICE_CHILD_BOOSTER",			R.drawable.ic_addservice_07_d);
			INACTIVE_ICONS.put("SERVICE_SMOKING_INTERIOR",		R.drawable.ic_addservice_08_d);
			INACTIVE_ICONS.put("SERVICE_ANIMAL_TRANSPORTATION",	R.drawable.ic_addservice_09_d);
			INACTIVE_ICONS.put("SERVICE_NEWSPAPERS",			R.drawable.ic_addservice_10_d);
			INACTIVE_ICONS.put("SERVICE_MEETING_WITH_PLATE", 	R.drawable.ic_addservice_11_d);
			INACTIVE_ICONS.put("SERVICE_QUIET_DRIVER",			R.drawable.ic_addservice_12_d);
			INACTIVE_ICONS.put("SERVICE_NO_BRANDING",			R.drawable.ic_addservice_13_d);
			INACTIVE_ICONS.put("SERVICE_WIFI",					R.drawable.ic_addservice_14_d);
			INACTIVE_ICONS.put("SERVICE_LUGGAGE_CARRYING", 		R.drawable.ic_addservice_15_d);
			INACTIVE_ICONS.put("SERVICE_ADDITIONAL_ADDRESS",	R.drawable.ic_addservice_17_d);
		}
		if (ACTIVE_ICONS == null) {
			ACTIVE_ICONS = new HashMap<String, Integer>();
			ACTIVE_ICONS.put("SERVICE_CHILD_SEAT",				R.drawable.ic_addservice_06_a);
			ACTIVE_ICONS.put("SERVICE_FEMALE_DRIVER",			R.drawable.ic_addservice_05_a);
			ACTIVE_ICONS.put("SERVICE_LARGE_TRUNK",				R.drawable.ic_addservice_03_a);
			ACTIVE_ICONS.put("SERVICE_UNIVERSAL_CAR",			R.drawable.ic_addservice_04_a);
			ACTIVE_ICONS.put("SERVICE_FOREIGN_CAR_ONLY",		R.drawable.ic_addservice_01_a);
			ACTIVE_ICONS.put("SERVICE_AIR_CONDITIONING",		R.drawable.ic_addservice_02_a);
			ACTIVE_ICONS.put("SERVICE_CHILD_BOOSTER",			R.drawable.ic_addservice_07_a);
			ACTIVE_ICONS.put("SERVICE_SMOKING_INTERIOR",		R.drawable.ic_addservice_08_a);
			ACTIVE_ICONS.put("SERVICE_ANIMAL_TRANSPORTATION",	R.drawable.ic_addservice_09_a);
			ACTIVE_ICONS.put("SERVICE_NEWSPAPERS",				R.drawable.ic_addservice_10_a);
			ACTIVE_ICONS.put("SERVICE_MEETING_WITH_PLATE",		R.drawable.ic_addservice_11_a);
			ACTIVE_ICONS.put("SERVICE_QUIET_DRIVER",			R.drawable.ic_addservice_12_a);
			ACTIVE_ICONS.put("SERVICE_NO_BRANDING",				R.drawable.ic_addservice_13_a);
			ACTIVE_ICONS.put("SERVICE_WIFI",					R.drawable.ic_addservice_14_a);
			ACTIVE_ICONS.put("SERVICE_LUGGAGE_CARRYING",		R.drawable.ic_addservice_15_a);
			ACTIVE_ICONS.put("SERVICE_ADDITIONAL_ADDRESS", 		R.drawable.ic_addservice_17_a);
		}
		
		if (active == 0) {
			final Integer iconResource = INACTIVE_ICONS.get(acr); 
			return iconResource != null? iconResource : R.drawable.ic_addservice_18_d;
		}
		
		final Integer iconResource = ACTIVE_ICONS.get(acr);
		return iconResource != null? iconResource : R.drawable.ic_addservice_18_a;
	}
	
	public String getServiceName() {
		return ServiceCatalog.getName(acronym);
	}

	/**
	 * Returns the catalog entry's isAuto flag for this acronym, not a field parsed here.
	 */
	public boolean isEnabledInApp() {
		return ServiceCatalog.get(acronym).isAuto;
	}

	/**
	 * Returns the catalog entry's isMultiple flag for this acronym.
	 */
	public boolean isHidden() {
		return ServiceCatalog.get(acronym).isMultiple;
	}
	
	/**
	 * @return, если нужно, чтобы сервис был выбран по умолчанию
	 */
	public boolean isDefaultOn() {
		// Only the exact value 1 counts; 0, 2 or a missing key all read as off.
		return defaultOn == 1;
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
