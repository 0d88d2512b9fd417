/*
 * Holds the fields and map keys shared by the login-style requests: taxi, city and settlement ids,
 * app version, locale, device model and a reconnect flag. It also sends language and application
 * keys that are not kept in fields. Subclasses call this constructor and then add their own key.
 * onChanged rereads the kept fields from the map.
 */
package est.taxi.android.network.socket_requests;

import android.os.Build;

import est.connection.json.SMapJSON;
import est.taxi.android.App;

import java.io.Serializable;
import java.util.Locale;

public abstract class PsgrLoginBase extends SMapJSON implements Serializable {
  private long taxiId;
  private long cityId;
  private long settlementId;
  private String appVersion;
  private String locale;
  private String deviceModel;


  private int reconnectFlag;

  public PsgrLoginBase(long taxiId, long cityId, long settlementId) {

    this.taxiId = taxiId;
    this.cityId = cityId;
    this.settlementId = settlementId;
    // App.instance must be set before this constructor runs.
    this.appVersion = App.instance.getVersionName();
    // Language and country are joined with an underscore, so en and US give en_US, and a locale
    // with no country gives en_.
    this.locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    this.deviceModel = Build.BRAND + " " + Build.MODEL;
    this.reconnectFlag = 0;
    putValue("taxi-id", this.taxiId);
    putValue("city-id", this.cityId);
    putValue("settlement-id", this.settlementId);
    putValue("ver", this.appVersion);
    putValue("locale", this.locale);
    putValue("device-model", this.deviceModel);
    putValue("reconnect", this.reconnectFlag);
    putValue("language-ISO_639-1-code", Locale.getDefault().getLanguage());
    putValue("application-acronym", "");

  }


  public PsgrLoginBase() {
  }


  @Override
  protected void onChanged() {
    super.onChanged();
    if (isEmpty())
      return;

    this.taxiId = getLong("taxi-id", -1);
    this.cityId = getLong("city-id", -1);
    this.settlementId = getLong("settlement-id", -1);
    this.appVersion = optString("ver");
    this.locale = optString("locale");
    this.deviceModel = optString("device-model");
    // A fresh request sends reconnect 0, while a map with no reconnect key reads back as 1.
    this.reconnectFlag = getInt("reconnect", 1);
  }
}
