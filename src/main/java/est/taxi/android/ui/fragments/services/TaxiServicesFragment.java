/*
 * Shows the names of the taxi services for the auth client's current city in a simple list.
 * onCreateView starts with an empty adapter, then calls selectCity for the current city; onTaxis
 * fills the adapter, which the list view already shows. When there is no current city, no request
 * is made and the list stays empty.
 */
package est.taxi.android.ui.fragments.services;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.auth.Responses.City;
import app.auth.Responses.Taxi;
import est.auth.callback.TaxiListCallback;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.ui.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The taxi services of the home city, as a list of names.
 */
public class TaxiServicesFragment extends BaseFragment {

    /**
     * Shared between onCreateView and the asynchronous callback, which fills it after the view is
     * built.
     */
    private ArrayAdapter<String> adapter;

    public static TaxiServicesFragment newInstance() {
        return new TaxiServicesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_taxi_services, container, false);
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) v.findViewById(R.id.lvTaxiServices)).setAdapter(adapter);
        City city = App.instance.getAuthClient().getCurrentCity();
        if (city != null) {
            App.instance.getAuthClient().selectCity(city, new TaxiListCallback() {
                @Override
                public void onStart() {
                    showMessage("Выбранный город не поддерживается");
                }

                @Override
                public void onTaxis(List<Taxi> taxiList) {
                    // Clearing first means a second onTaxis replaces the names instead of
                    // appending to them; names are added in the order of taxiList.
                    adapter.clear();
                    for (Taxi taxi : taxiList) {
                        adapter.add(taxi.getTaxiName());
                    }
                }

                @Override
                public void onFinish() {
                    showMessage("Ошибка получения служб такси");
                }
            });
        }
        return v;
    }

    @Override
    public String getScreenName() {
        return "FTaxiServices";
    }
}
