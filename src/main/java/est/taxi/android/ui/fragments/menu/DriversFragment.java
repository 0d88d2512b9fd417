package est.taxi.android.ui.fragments.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.ui.fragments.BaseSearchFragment;

/**
 * Menu "drivers": the number of drivers who came by your code; logging in gives a code of one's own.
 */
public class DriversFragment extends BaseSearchFragment {

    public static DriversFragment newInstance() {
        return new DriversFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_menu_referrals);
        ((TextView) v.findViewById(R.id.tvTitle)).setText("Водители");
        String count = App.instance.config.pendingReferrals != null ? String.valueOf(App.instance.config.pendingReferrals.size()) : "-";
        ((TextView) v.findViewById(R.id.tvCount)).setText(count);
        v.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAct2().showEmailLogin();
            }
        });
        return v;
    }

    @Override
    public String getScreenName() {
        return "FDrivers";
    }
}
