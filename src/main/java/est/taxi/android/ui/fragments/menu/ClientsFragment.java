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
 * Menu "clients": the number of clients (passengers) who came by your code; logging in gives a code of one's own.
 */
public class ClientsFragment extends BaseSearchFragment {

    public static ClientsFragment newInstance() {
        return new ClientsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.f_menu_referrals);
        ((TextView) v.findViewById(R.id.tvTitle)).setText("Клиенты");
        String count = App.instance.config.activeReferrals != null ? String.valueOf(App.instance.config.activeReferrals.size()) : "-";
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
        return "FClients";
    }
}
