package est.taxi.android.ui.fragments.menu;

import est.taxi.android.App;

/**
 * Menu "drivers": the number of drivers who came by your code; logging in gives a code of one's own.
 */
public class DriversFragment extends ReferralFragment {

    public static DriversFragment newInstance() {
        return new DriversFragment();
    }

    @Override
    protected String getTitle() {
        return "Водители";
    }

    @Override
    protected String getCount() {
        return App.instance.config.pendingReferrals != null ? String.valueOf(App.instance.config.pendingReferrals.size()) : "-";
    }

    @Override
    public String getScreenName() {
        return "FDrivers";
    }
}
