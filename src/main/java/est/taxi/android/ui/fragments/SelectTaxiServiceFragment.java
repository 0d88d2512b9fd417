/*
 * Shows the taxi services for a city and saves the chosen one as the device profile. Picking a
 * taxi shows a loader and builds a PassengerProfile of type 2. That profile is kept in
 * selectedProfile while a set-default request is sent. When event code 33 arrives, the kept
 * profile is stored, config is reset and the app restarts with a flag to reconnect the saved
 * service. wentFrom, read from arguments, chooses the back navigation. When it is 2 with fewer
 * than two services, it also triggers automatic selection on creation.
 */
package est.taxi.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.auth.Responses.City;
import app.auth.Responses.Taxi;
import est.gui.controls.ClickableEmptySpaceListView;
import est.gui.overlay.KeyboardListener;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.ui.components.TaxiServiceAdapter;
import est.taxi.android.utils.AppUtils;
import est.taxi.android.utils.ErrorReporter;

import java.util.ArrayList;

public class SelectTaxiServiceFragment extends BaseSearchFragment {
    private TaxiServiceAdapter taxiAdapter;
    private ArrayList<Taxi> taxiServices = new ArrayList<>();
    private ArrayList<City> cities;
    /**
     * Stays -1 until readArguments runs; SelectCityFragment opens this screen with 1.
     */
    int wentFrom = -1;
   /**
    * Set in selectTaxi and read in onEvent, so a code 33 event acts only after a selection has
    * been sent.
    */
   protected PassengerProfile selectedProfile;

    public static SelectTaxiServiceFragment newInstance(ArrayList<Taxi> taxis, ArrayList<City> cities, int fromWhere) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("taxiServices", taxis);
        bundle.putParcelableArrayList("cities", cities);
        bundle.putInt("wentFrom", fromWhere);
        SelectTaxiServiceFragment taxiServiceFragment = new SelectTaxiServiceFragment();
        taxiServiceFragment.setArguments(bundle);
        return taxiServiceFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_select_taxi_service, container, false);
        // Each text change filters with the whole text; the adapter field is assigned further down
        // in this method, before the view is shown.
        setupSearchBar(view, "ВЫБОР ПЕРЕВОЗЧИКА", "ПОИСК", new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                taxiAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

                // Arguments are read before the automatic selection and the adapter, both of which
                // use taxiServices.
                readArguments();
        // Automatic path for wentFrom 2, which needs at least one service because it reads index
        // 0. With one service and a stored profile of the same taxi id, it restores the root
        // screen. With a different id or no stored profile, it selects that service at once.
        if (taxiServices.size() < 2  && wentFrom == 2 ) {
            PassengerProfile previosTaxi = App.instance.preferences.getDeviceProfile(); // Ранее выбранное такси.
            if (previosTaxi != null) {
                if (previosTaxi.getTaxiId() != taxiServices.get(0).getTaxiId()) { // если прошлый таксопарк, записанный в preferences не равен таксопарку, который может быть выбран по умолчанию.
                    selectTaxi(taxiServices.get(0));
                } else getAct().restoreRootFragment();

            } else {
                selectTaxi(taxiServices.get(0));
            }
        }

        // The adapter is built even when automatic selection ran above, and the view is still
        // returned.
        taxiAdapter = new TaxiServiceAdapter(getAct(), taxiServices,getAct().getRegularFont());
        ClickableEmptySpaceListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(taxiAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                Taxi selectedTaxi = taxiAdapter.getTaxi(position);
                // Tapping the taxi already stored opens settings page 0 instead of sending the
                // request again; any other taxi, or no stored profile, goes to selectTaxi.
                PassengerProfile previosTaxi = App.instance.preferences.getDeviceProfile();
                if (previosTaxi != null) {
                    if (previosTaxi.getTaxiId() != selectedTaxi.getTaxiId()) { // если прошлый таксопарк, записанный в preferences не равен выбранному.
                        selectTaxi(selectedTaxi);
                    } else getAct().showSettingsPager(0, false);
                } else {
                    selectTaxi(selectedTaxi);
                }
            }
        });

        listView.setOnNoItemClickListener(new ClickableEmptySpaceListView.OnNoItemClickListener() {
            @Override
            public void onNoItemClick() {
                // A tap on empty list space registers a keyboard listener that clears focus once
                // the keyboard is closed, and then hides the keyboard.
                getAct().getKeyboard().addListener(new KeyboardListener() {
                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onHeightChanged(int keyboardHeight) {

                    }

                    @Override
                    public void onStatusChanged(int keyboardStatus) {

                    }

                    @Override
                    public void onHidden() {

                    }

                    @Override
                    public void onClosed() {
                        clearFocus();
                    }
                });
                hideKeyboard();
            }
        });
        return view;
    }
    @Override

    public void onEvent(ArgsBuilder args) {
        // Only code 33 is handled, and super.onEvent is not called, so the base class sees no
        // events from this screen.
        if (args.code == 33) {
            try {
                if (selectedProfile != null) {
                    // The order is: save the profile, reset config, hide the loader, flag the
                    // intent, then restart. Any exception is passed to ErrorReporter rather than
                    // thrown.
                    App.instance.preferences.setDeviceProfile(selectedProfile);
                    App.instance.config.reset();
                    hideLoader();
                    Activity activity = getAct();
                    // The extra is put on the current activity's intent before AppUtils.restartApp
                    // receives that activity.
                    activity.getIntent().putExtra("est.APP_RESTART_CONNECT_PREVIOUSLY_SAVED_SERVICE", true);
                    AppUtils.restartApp(activity);
                }
            } catch (Exception e) {
                ErrorReporter.report(getAct(), e);
            }
        }

    }

    /**
     * Сохраняет выбранное такси и отправляет его на сервер.
     */
    private void selectTaxi(Taxi taxi) {
        showLoader();
        // The auth client's selected city, when there is one, is set on it again before the taxi
        // is saved.
        City city2 = App.instance.getAuthClient().getSelectedCity();
        if (city2 != null){
        App.instance.getAuthClient().setCity(city2);
    }

        PassengerProfile cash = new PassengerProfile(taxi);

        cash.setProfileType(2);
        // The profile is kept before the request goes out because the code 33 reply brings no
        // profile; onEvent saves this one.
        selectedProfile = cash;
        // The server's answer is expected as event 33 in onEvent.
        RequestSender.sendSetDefaultTaxi(getAct(), cash.getCityId(), cash.getTaxiId()); // И ждем, когда сервер скажет, что все ок.
    }

    private void readArguments() {
        Bundle bundle = getArgs();
        if (bundle != null) {
            // The taxi list is replaced only when it is non-null, while cities may stay null, and
            // that changes where back leads.
            ArrayList<Taxi> taxiServices = bundle.getParcelableArrayList("taxiServices");
            this.cities = bundle.getParcelableArrayList("cities");
            this.wentFrom = bundle.getInt("wentFrom");
            if (taxiServices != null) {
                this.taxiServices = taxiServices;
            }
        }
    }


    @Override
    public boolean onBackPressed() {
        getAct().getKeyboard().hideKeyboard();
        // With cities, back returns to city selection, with fromSettings true only for wentFrom 1.
        // Without cities, 1 opens settings page 0, 2 restores the root screen, and any other value
        // restarts registration. Back is always reported as handled.
        if (cities != null) {

            if(this.wentFrom == 1 ) { // Мы пришли из раздела настроек.
                getAct().showSelectCity(cities, true);
            } else {
                getAct().showSelectCity(cities, false);
            }

        } else {
            if (wentFrom == 1) {
                getAct().showSettingsPager(0, false);
            }
            else if (wentFrom == 2) {
                getAct().restoreRootFragment();
            }
               else
                getAct().restartRegistration();
        }

        return true;
    }

    @Override
    public String getScreenName() {
        return "FSelectTaxiService";
    }
    @Override
    public boolean isSideMenuEnabled() {
        return false;
    }
}
