/*
 * Shows the country phone codes passed in arguments in a searchable list and returns the tapped
 * country to the screen underneath. On a tap, the keyboard is hidden and the previous fragment is
 * cast to CountryPickListener and given the country. The back stack is then popped. So this screen
 * must be opened on top of a fragment that implements that interface, or the cast throws
 * ClassCastException.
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

import app.auth.Responses.Country;
import est.taxi.android.R;
import est.taxi.android.ui.components.CountryCodeAdapter;
import est.taxi.android.ui.fragments.listeners.CountryPickListener;

import java.util.ArrayList;

public class SelectCountryCodeFragment extends BaseSearchFragment {

    private ListView listView;
    /**
     * Both are filled from arguments in readArguments; the defaults of 0 and null hold when there
     * are no arguments.
     */
    private int prevFragment = 0;
    private String phoneWithoutCode = null;

    public static SelectCountryCodeFragment newInstance(int fragmentId, String phone, ArrayList<Country> countries) {
        SelectCountryCodeFragment selectCountryCodeFragment = new SelectCountryCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("countryList", countries);
        bundle.putString("phoneWithoutCode", phone);
        bundle.putInt("prevFragment",fragmentId);
        selectCountryCodeFragment.setArguments(bundle);
        return selectCountryCodeFragment;
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateWithMenu(inflater, container, R.layout.fr_reg_select_country_code);
        readArguments();
        listView = view.findViewById(R.id.listView);
        // The last adapter flag is true here, while SelectCountryFragment passes false to the same
        // adapter for its plain country list.
        listView.setAdapter(new CountryCodeAdapter(getAct(), getCountriesArg(), getAct().getRegularFont(), true));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getAct().getKeyboard().hideKeyboard();
                // The item comes from the adapter at the tapped position, so it matches the row
                // shown after filtering.
                onCountrySelected((Country) parent.getAdapter().getItem(position));
            }
        });
        // Each text change re-filters the adapter with the whole current search text.
        setupSearchBar(view,  getString(R.string.country_telephone_codes), getString(R.string.search), new TextWatcher() {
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

    private ArrayList<Country> getCountriesArg() {
        // Returns the argument list when present; otherwise it returns a fresh empty list, so the
        // adapter never receives null.
        ArrayList<Country> countries1 = new ArrayList<>();
        Bundle arg = getArgs();
        if (arg != null) {
            ArrayList<Country> countries = arg.getParcelableArrayList("countryList");
            if (countries != null) {
               return countries;
            }
        }
        return countries1;
    }

    private void readArguments() {
        Bundle bundle = getArgs();
        if (bundle != null) {
             prevFragment = bundle.getInt("prevFragment");
             phoneWithoutCode = bundle.getString("phoneWithoutCode");
        }
    }

    /**
     * Passes the country, with the flag true, to the fragment below before popping, so that screen
     * already has the value when it comes back into view.
     */
    private void onCountrySelected(Country country) {
        ((CountryPickListener) getAct().getPreviousFragment()).setCountry(country, true);
        // Removes this screen, returning to the fragment that just received the country.
        getAct().popBackStack();

    }
    @Override
    public boolean isSideMenuEnabled() {
        return false;
    }
    @Override
    public String getScreenName() {
        return "FSelectCountryCode";
    }

    @Override
    protected String getLogName() {
        return "SelectCountryCodeFragment";
    }
}
