/*
 * Lists the countries passed in arguments in a searchable list. A tap asks the auth client to
 * fetch that country's cities, with this fragment as the callback. On onCities the keyboard is
 * hidden and city selection opens, carrying wentFromSettings on so later failures return to the
 * right place. A failed fetch reported through onReset only prints a console message. The back key
 * is consumed without navigating.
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

import app.auth.Responses.City;
import app.auth.Responses.Country;
import est.auth.callback.CityListCallback;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.ui.components.CountryCodeAdapter;

import java.util.ArrayList;

public class SelectCountryFragment extends BaseSearchFragment implements CityListCallback {

    /**
     * Starts empty and is replaced only when the arguments carry a non-null list, so the adapter
     * never receives null.
     */
    private ArrayList<Country> countries = new ArrayList<>();
    private ListView listView;
    private boolean wentFromSettings;
    /**
     * Read from a fragmentCode argument that newInstance does not put, so getInt leaves it at 0.
     */
    private int fragmentCode = 0;

    public static SelectCountryFragment newInstance(ArrayList<Country> countries, boolean fromSettings) {
        SelectCountryFragment selectCountryFragment = new SelectCountryFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("countryList", countries);
        bundle.putBoolean("wentFromSettings", fromSettings);
        selectCountryFragment.setArguments(bundle);
        return selectCountryFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateWithMenu(inflater, container, R.layout.fr_reg_select_country);
        readArguments();
        listView = view.findViewById(R.id.listView);
        // The false flag distinguishes this plain country list from the phone code list, which
        // passes true.
        listView.setAdapter(new CountryCodeAdapter(getAct(), countries, getAct().getRegularFont(), false));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = (Country) parent.getAdapter().getItem(position);

                // The request is asynchronous; its result returns to onCities or onReset on this
                // fragment.
                App.instance.getAuthClient().fetchCities(country.getCountryId(), SelectCountryFragment.this);
            }
        });
        setupSearchBar(view, getString(R.string.select_country), getString(R.string.search), new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((CountryCodeAdapter) listView.getAdapter()).getFilter().filter(s.toString());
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
            ArrayList<Country> countries = arg.getParcelableArrayList("countryList");
            if (countries != null) {
                this.countries = countries;
            }
            // getBoolean yields false when the key is absent.
            wentFromSettings = arg.getBoolean("wentFromSettings");
            fragmentCode = arg.getInt("fragmentCode");
        }
    }

    @Override
    public void onCities(ArrayList<City> cities) {
       getAct().getKeyboard().hideKeyboard();
     getAct().showSelectCity(cities, wentFromSettings);
    }

    @Override
    public void onReset() {
        System.out.println("Ошибка получения списка городов");
    }

    @Override
    public boolean onBackPressed() {
        // Reports the back press as handled without doing anything, so the user cannot leave this
        // screen with the back key.
        return true;
    }

    @Override
    public String getScreenName() {
        return "FSelectCountry";
    }

    @Override
    protected String getLogName() {
        return "SelectCountryFragment";
    }
}
