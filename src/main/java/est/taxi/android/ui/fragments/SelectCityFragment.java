/*
 * Lists the cities passed in arguments, filters them as the user types, and finds the taxi
 * services for a tapped city. When the auth client status is 1, the request goes out through
 * RequestSender and the answer arrives later as event code 14. That event rebuilds taxis from the
 * passenger profiles in config. Otherwise the auth client's selectCity reports straight to
 * taxiCallback. Both paths end in taxiCallback, which restores the root screen, opens taxi
 * selection or hands the list to the activity. wentFromSettings decides whether failures return to
 * settings or restart registration.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.auth.Responses.City;
import app.auth.Responses.Country;
import app.auth.Responses.Taxi;
import est.auth.callback.CountryListCallback;
import est.auth.callback.TaxiListCallback;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.ui.components.CityListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectCityFragment extends BaseSearchFragment implements CountryListCallback {

    private CityListAdapter cityAdapter;
    private ArrayList<City> cityList = null;
    /**
     * Filled from arguments in onCreateView; it stays false unless set there, and then failures
     * restart registration instead of opening settings.
     */
    boolean wentFromSettings;
    /**
     * Set on a tap only in the status 1 path; onEvent reads its main city id, so a code 14 event
     * is expected only after such a tap.
     */
    City selectedCity;
    private ListView listView;

    public static SelectCityFragment newInstance(ArrayList<City> cityList, boolean fromSettings) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("cityList", cityList);
        bundle.putBoolean("wentFromSettings", fromSettings);
        SelectCityFragment selectCityFragment = new SelectCityFragment();
        selectCityFragment.setArguments(bundle);
        return selectCityFragment;
    }

    @Override
    public void onEvent(ArgsBuilder args) {
        super.onEvent(args);
        // Only code 14 with codeOnly set is handled; every event still reaches the base class
        // first.
        if (args.code == 14 && args.codeOnly){
            ArrayList<PassengerProfile> list = App.instance.config.getPassengerProfiles(selectedCity.getMainCityId());
            ArrayList<Taxi> list2 = new ArrayList<>();
            // Each passenger profile is turned into a Taxi by SystemSettingsFragment.toTaxi, so
            // this route ends in the same taxiCallback as the auth client route.
            for (PassengerProfile profile : list)
                list2.add(SystemSettingsFragment.toTaxi(profile));
            taxiCallback.onTaxis(list2);
            return;
        }
    }

    private TaxiListCallback taxiCallback = new TaxiListCallback() {
        @Override
        public void onTaxis(List<Taxi> t) {

            hideKeyboard();
            // If the fragment at index 2 is a password registration screen, the taxi list is
            // ignored and the root fragment restored.
            if (getAct().getFragmentAt(2) instanceof PasswordRegistrationFragment) {
                getAct().restoreRootFragment();
                return;
            } else if (t.size() > 1) {
                for (Taxi taxi : t)
                    if (taxi.getIsDefault() == 1) {
                        getAct().onTaxiServicesLoaded(t, cityList);// Список такси.
                        return;
                    }
                // отображаем окно выбора такси.
                ArrayList<Taxi> taxiList = new ArrayList<>(t);
                getAct().showSelectTaxiService(taxiList, cityList, 1, false);
            } else {
                getAct().onTaxiServicesLoaded(t, cityList);// Список такси.
            }
        }

        @Override
        public void onStart() {
            hideKeyboard();
            getAct().getKeyboard().hideKeyboard();
            Toast.makeText(getAct(), getString(R.string.given_city_is_not_supported), Toast.LENGTH_SHORT).show();
            if (wentFromSettings) {
                getAct().showSettingsPager(0, false);
            } else getAct().restartRegistration();
        }

        @Override
        public void onFinish() {
            hideKeyboard();
            getAct().getKeyboard().hideKeyboard();
            Toast.makeText(getAct(), getString(R.string.could_not_get_taxi_services_for_this_city), Toast.LENGTH_SHORT).show();
            if (wentFromSettings) {
                getAct().showSettingsPager(0, false);
            } else {
                getAct().restartRegistration();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateWithMenu(inflater, container, R.layout.fr_reg_select_city);
        // Arguments must be read before the adapter is built, since it takes cityList; without
        // arguments cityList stays null.
        readArguments();
        readFromSettingsArgument();
        cityAdapter = new CityListAdapter(getAct(), cityList, getAct().getRegularFont());
        listView = view.findViewById(R.id.listView);
        listView.setAdapter(cityAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Status 1 sends the request through RequestSender, and its reply comes back later
                // in onEvent; any other status lets the auth client call taxiCallback itself.
                if (App.instance.getAuthClient().getStatus() == 1) {
                    selectedCity = cityAdapter.getCity(position);
                    // The chosen city is stored first, because the asynchronous code 14 reply
                    // needs its main city id.
                    RequestSender.sendGetTaxis(getAct(),selectedCity.getMainCityId(), selectedCity.getSettlementId(), selectedCity.getCityName()); // Спрашиваем у Сервера.
                } else {
                    App.instance.getAuthClient().selectCity(cityAdapter.getCity(position), taxiCallback);
                }
            }
        });
        // Each text change re-filters the adapter with the whole current search text.
        setupSearchBar(view, getString(R.string.locality), getString(R.string.search_city), new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((CityListAdapter) listView.getAdapter()).getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return view;
    }

    private void readArguments() {
        Bundle arg = getArgs();
        if (arg != null) {
            cityList = arg.getParcelableArrayList("cityList");
        }
    }

    /**
     * Получаем информацию о том откуда мы пришли.
     */
    private void readFromSettingsArgument() {
        Bundle bundle = getArgs();
        if (bundle != null) {
            // getBoolean gives false when the key is absent.
            boolean wentFromSettings = bundle.getBoolean("wentFromSettings");
            this.wentFromSettings = wentFromSettings;
        }
    }

    @Override
    public void onCountries(ArrayList<Country> countries) {
        getAct().getKeyboard().hideKeyboard();
        getAct().showSelectCountry(countries, wentFromSettings, false);
    }

    @Override
    public void onInit() {
        Toast.makeText(getAct(), getString(R.string.error_on_receiving_city_list), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isSideMenuEnabled() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "FSelectCity";
    }

    @Override
    protected String getLogName() {
        return "SelectCityFragment";
    }
}
