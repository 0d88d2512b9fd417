package est.taxi.android.ui.fragments.menu;

import est.taxi.android.App;

/**
 * Menu "clients": the number of clients (passengers) who came by your code; logging in gives a code of one's own.
 */
public class ClientsFragment extends ReferralFragment {

    public static ClientsFragment newInstance() {
        return new ClientsFragment();
    }

    @Override
    protected String getTitle() {
        return "Клиенты";
    }

    @Override
    protected String getCount() {
        return App.instance.config.activeReferrals != null ? String.valueOf(App.instance.config.activeReferrals.size()) : "-";
    }

    @Override
    public String getScreenName() {
        return "FClients";
    }
}
