/*
 * Collects feedback text with device, user and app details and turns them into a URL-encoded form
 * body with toFormData. Each field is escaped on its own before joining, while the platform and
 * action values are fixed literals.
 */
package est.taxi.android.json;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FeedbackInfo implements Serializable {

	public String deviceId;
	public String deviceName;
	public String deviceVersion;
	public String userName;
	public String email;
	public String appVersion;
	public String type;
	public String message;
	public String cityName;
	public String taxiName;
	public String phone;

	/**
	 * A null field is sent as the text "null", since encode passes it through String.valueOf
	 * first.
	 */
	public String toFormData() {
		return "device_id="         + encode(deviceId)        +
				"&device_name="     + encode(deviceName)      +
				"&device_version="  + encode(deviceVersion)   +
				"&name="            + encode(userName)        +
				"&email="           + encode(email)           +
				"&platform="        + "Android"               +
				"&version="         + encode(appVersion)      +
				"&type="            + encode(type)            +
				"&message="         + encode(message)         +
				"&city_name="       + encode(cityName)        +
				"&taxi_name="		+ encode(taxiName)		  +
				"&phone="			+ encode(phone)			  +
				"&action="          + "send";
	}

	// Escapes a form value so it cannot add or break parameters.
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
}
