/*
 * Menu screen that embeds TaxiServicesFragment in its layout. Its change button opens the settings
 * pager at page 0, with false as the second argument.
 */
package est.taxi.android.ui.fragments.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import est.taxi.android.R;
import est.taxi.android.ui.fragments.BaseSearchFragment;
import est.taxi.android.ui.fragments.services.TaxiServicesFragment;

/**
 * Menu "taxi station": the taxi services of the home city; the settings change the chosen one.
 */
public class TaxiStationFragment extends BaseSearchFragment {

    public static TaxiStationFragment newInstance() {
        return new TaxiStationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_menu_taxi_station);
        // On recreation the child manager already restores the embedded list, so it is added only
        // on a first creation; adding it again would duplicate it.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.flTaxiServices, TaxiServicesFragment.newInstance()).commit();
        }
        v.findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAct().showSettingsPager(0, false);
            }
        });
        return v;
    }

    @Override
    public String getScreenName() {
        return "FTaxiStation";
    }
}
