/*
 * Shows the system settings page with the current city and taxi service, a logout button, and
 * buttons to change region or service, each gated on the auth client status. bindProfileInfo fills
 * the city field and the labels, taking the city from the auth client or else from the stored
 * device profile; the service button and onEvent read that city. Depending on status, changing the
 * service goes through a RequestSender call, through selectCity with a callback, or to the country
 * list first. toTaxi turns stored passenger profiles into Taxi items for the service picker.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.Inner.model.Host;
import app.auth.Responses.City;
import app.auth.Responses.Country;
import app.auth.Responses.Taxi;
import est.auth.callback.CountryListCallback;
import est.auth.callback.TaxiListCallback;
import est.connection.data.EstServerList;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.utils.ResponseChecker;

import java.util.ArrayList;
import java.util.List;

public class SystemSettingsFragment extends BaseContentFragment {
    /**
     * Set by bindProfileInfo at the end of onCreateView. It is null when neither the auth client
     * nor the device profile supplies a city.
     */
    private City city;

    private TextView cityText;
    private TextView taxiNameText;

    public static SystemSettingsFragment newInstance(boolean hideWidgets) {
        Bundle args = new Bundle();
        args.putBoolean("hide_widgets", hideWidgets);
        SystemSettingsFragment f = new SystemSettingsFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Copies each listed field of the profile into a new Taxi and turns the default flag into 1 or
     * 0. Each server becomes a Host with its host and port, so the profile must have a server
     * list.
     */
    public static Taxi toTaxi(PassengerProfile passengerProfile) {
        Taxi taxi = new Taxi();
        taxi.setCityName(passengerProfile.getCityName());
        taxi.setCityId(passengerProfile.getCityId());
        taxi.setSettlementId(passengerProfile.getSettlementId());
        taxi.setSettlementName(passengerProfile.getSettlementName());
        taxi.setTaxiId(passengerProfile.getTaxiId());
        taxi.setTaxiName(passengerProfile.getTaxiName());
        taxi.setIsDefault(passengerProfile.isDefault() ? 1 : 0);

        ArrayList<Host> hosts = new ArrayList<Host>();
        EstServerList serverList = passengerProfile.getServers();
        // The list is read through a cursor, so it is rewound first and next() is called size()
        // times to visit each server once.
        serverList.rewind();
        for (int i = 0; i < serverList.size(); i++) {
            EstServerList.EstServer server = serverList.next();
            Host h = new Host();
            h.setIp(server.host);
            h.setPort(server.port);

            hosts.add(h);
        }
        taxi.setHosts(hosts);

        return taxi;
    }

    private boolean isHideWidgets() {
        Bundle b = getArgs();
        if (b != null) {
            return b.getBoolean("hide_widgets");
        } else {
            return false;
        }
    }

    @Override
    public void onEvent(final ArgsBuilder b) {
        super.onEvent(b);

        // Only events with code 14 are handled here, and the loader is hidden whether the response
        // succeeded or not.
        if (b.code == 14) {
            hideLoader();
            if (ResponseChecker.isSuccess(b)) {
                // Needs city to have been set by bindProfileInfo, because profiles are looked up
                // by its city id. A missing or empty list shows nothing.
                ArrayList<PassengerProfile> tl = App.instance.config.getPassengerProfiles(city.getCityId());
                if (tl != null && tl.size() > 0) {
                    ArrayList<Taxi> taxiList = new ArrayList<Taxi>();
                    for (PassengerProfile p : tl) {
                        Taxi taxi = SystemSettingsFragment.toTaxi(p);
                        taxiList.add(taxi);
                    }
                    getAct().showSelectTaxiService(taxiList, null, 1, false);
                }
            } else {
                // A failed response without text shows nothing.
                if (b.text != null) {
                    Toast.makeText(getAct(), b.text, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_settings_system, container, false);

        Typeface fontCapriola = getAct().getRegularFont();

        TextView title1 = (TextView) view.findViewById(R.id.title1);
        title1.setTypeface(fontCapriola);

        TextView settingsItemTitle1 = (TextView) view.findViewById(R.id.itemTitle1);
        settingsItemTitle1.setTypeface(fontCapriola);

        TextView settingsItemTitle2 = (TextView) view.findViewById(R.id.itemTitle2);
        settingsItemTitle2.setTypeface(fontCapriola);

        cityText = (TextView) view.findViewById(R.id.itemValue1);
        cityText.setTypeface(fontCapriola);

        taxiNameText = (TextView) view.findViewById(R.id.itemValue2);
        taxiNameText.setTypeface(fontCapriola);

        TextView logoutButton = (TextView) view.findViewById(R.id.logoutButtonText);
        logoutButton.setTypeface(getAct().getRegularFont());

        // кнопка выйти
        FrameLayout logoutButtonLayout = (FrameLayout) view.findViewById(R.id.logoutButton);
        logoutButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAct().showLogout();
            }
        });

        FrameLayout buttonPadding = (FrameLayout) view.findViewById(R.id.flButtonPadding);

        // кнопка регионы
        FrameLayout regions = (FrameLayout) view.findViewById(R.id.flButton1);
        regions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCountries();
            }
        });

        // кнопка службы
        FrameLayout buttonLayout2 = (FrameLayout) view.findViewById(R.id.flButton2);
        buttonLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int state = App.instance.getAuthClient().getStatus();
                // Status 1 with a known city requests the services through RequestSender. Statuses
                // 3 and 4 only show a message asking for a confirmed phone number. Any other
                // status uses selectCity, or falls back to picking a country when no city is
                // known.
                if (state == 1 && city != null) {
                    RequestSender.sendGetTaxis(getAct(), city.getCityId(), city.getSettlementId(), city.getCityName());
                } else if (state == 4) {
                    showMessage("Необходимо иметь подтвержденный номер телефона");
                } else if (state == 3) {
                    showMessage("Необходимо иметь подтвержденный номер телефона");
                } else {
                    if (city != null) {
                        App.instance.getAuthClient().selectCity(city, new TaxiListCallback() {
                            @Override
                            public void onTaxis(List<Taxi> taxis) {
                                // The callback's list is copied into a new ArrayList before the
                                // picker is shown.
                                ArrayList<Taxi> taxiList = new ArrayList<Taxi>(taxis);
                                getAct().showSelectTaxiService(taxiList, null, 1, false);
                            }

                            @Override
                            public void onFinish() {
                                Toast.makeText(getAct(), "Ошибка получения служб такси", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onStart() {
                                Toast.makeText(getAct(), "Выбранный город не поддерживается", Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else {
                        loadCountries();
                    }
                }
            }
        });

        // INVISIBLE keeps the space of the hidden views, so the rest of the layout does not shift.
        if (isHideWidgets()) {
            title1.setVisibility(View.INVISIBLE);
            regions.setVisibility(View.INVISIBLE);
            buttonLayout2.setVisibility(View.INVISIBLE);
        }

        int state = App.instance.getAuthClient().getStatus();
        // Below status 3 the logout button and its padding are removed with GONE, so they take no
        // space.
        if (state < 3) {
            logoutButtonLayout.setVisibility(View.GONE);
            buttonPadding.setVisibility(View.GONE);
        }

        // Runs last because it writes into cityText and taxiNameText, which are assigned above.
        bindProfileInfo();

        return view;
    }


    /**
     * Statuses 3 and 4 stop with a message. Every other status fetches the country list and opens
     * the country picker with the result.
     */
    private void loadCountries() {
        int state = App.instance.getAuthClient().getStatus();
        if (state == 4) {
            showMessage("Необходимо иметь подтвержденный номер телефона");
        } else if (state == 3) {
            showMessage("Необходимо иметь подтвержденный номер телефона");
        } else {
            App.instance.getAuthClient().fetchCountries(new CountryListCallback() {
                @Override
                public void onCountries(ArrayList<Country> countries) {
                    getAct().showSelectCountry(countries, true, false);
                }

                @Override
                public void onInit() {
                    // The error toast is posted through runOnUiThread, while onCountries calls the
                    // activity directly.
                    getAct().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getAct(), "Ошибка получения списка стран", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    private void bindProfileInfo() {
        // Prefers the auth client's selected city. The fallback copies the id, name, settlement
        // and main city id from the stored device profile.
        city = App.instance.getAuthClient().getSelectedCity();
        if (city == null && App.instance.preferences.getDeviceProfile() != null) {
            PassengerProfile p = App.instance.preferences.getDeviceProfile();
            city = new City();
            city.setCityId(p.getCityId());
            city.setCityName(p.getCityName());
            city.setSettlementId(p.getSettlementId());
            city.setMainCityId(p.getMainCityId());
        }

        City c = city;
        String cityName;
        if (c != null && c.getCityName() != null) {
            cityName = c.getCityName();
        } else {
            // A placeholder label is used when there is no city or the city has no name.
            cityName = "Не определен";
        }
        cityText.setText(cityName);

        // The service name always comes from the device profile, whichever source gave the city. A
        // missing profile or name gives a placeholder label.
        PassengerProfile pp = App.instance.preferences.getDeviceProfile();

        String taxiName;
        if (pp != null && pp.getTaxiName() != null) {
            taxiName = pp.getTaxiName();
        } else {
            taxiName = "Не подключен";
        }
        taxiNameText.setText(taxiName);
    }

    @Override
    public String getScreenName() {
        return "FSettingsSystem";
    }

    /**
     * The side menu is disabled for this page.
     */
    @Override
    public boolean isSideMenuEnabled() {
        return false;
    }

}
