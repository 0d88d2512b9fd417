/*
 * Chooses which screen a sliding-menu tap opens, from the tapped item and the status code the auth
 * client reports at that moment. createFragment matches the item's position against cached
 * positions and hands off to one helper per item, each of which branches on status values 0, 1 and
 * 3 to 7. Some branches start an auth request and return null; its callback later shows a fragment
 * on whichever activity is current. The helpers share the App.instance singletons and the static
 * SlidingMenuManager.emailVerified flag, which is both read and set here.
 */
package est.taxi.android.ui;

import android.widget.Toast;

import app.auth.AuthClient;
import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import est.auth.callback.CountrySelectCallback;
import est.auth.callback.StartErrorCallback;
import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.json.DrvCurrency;
import est.taxi.android.json.PsgrAccount;
import est.taxi.android.ui.SlidingMenuManager.SlidingMenuItem;
import est.taxi.android.ui.fragments.AboutFragment;
import est.taxi.android.ui.fragments.AccountFragment;
import est.taxi.android.ui.fragments.AddEmailFragment;
import est.taxi.android.ui.fragments.AddPhoneFragment;
import est.taxi.android.ui.fragments.BaseFragment;
import est.taxi.android.ui.fragments.BaseSearchFragment;
import est.taxi.android.ui.fragments.ConfirmPhoneFragment;
import est.taxi.android.ui.fragments.CreateOrderFragment;
import est.taxi.android.ui.fragments.CurrentOrdersFragment;
import est.taxi.android.ui.fragments.DriverCardPagerFragment;
import est.taxi.android.ui.fragments.LetterSendFragment;
import est.taxi.android.ui.fragments.LoginEmailFragment;
import est.taxi.android.ui.fragments.RocketFragment;
import est.taxi.android.ui.fragments.SendLogsFragment;
import est.taxi.android.ui.fragments.SettingsPagerFragment;
import est.taxi.android.ui.fragments.SixLevelFragment;
import est.taxi.android.ui.fragments.SystemSettingsFragment;
import est.taxi.android.ui.fragments.menu.BillFragment;
import est.taxi.android.ui.fragments.menu.ClientsFragment;
import est.taxi.android.ui.fragments.menu.DriversFragment;
import est.taxi.android.ui.fragments.menu.ReferralFragment;
import est.taxi.android.ui.fragments.menu.TaxiStationFragment;

import java.util.ArrayList;

public class MenuFragmentFactory {
    /**
     * Used only by createDelayedFragment, to schedule a status change back on the manager.
     */
    private SlidingMenuManager menuManager;
    /**
     * These positions come from method calls, so they are not compile-time constants and cannot be
     * switch labels; that is why createFragment uses an if-chain on them.
     */
    private static final int topAreaId = SlidingMenuItem.TOP_AREA.getPosition();
    private static final int billId = SlidingMenuItem.BILL.getPosition();
    private static final int clientsId = SlidingMenuItem.CLIENTS.getPosition();
    private static final int driversId = SlidingMenuItem.DRIVERS.getPosition();
    private static final int callTaxiId = SlidingMenuItem.CALL_TAXI.getPosition();
    private static final int myOrdersId = SlidingMenuItem.MY_ORDERS.getPosition();
    private static final int taxiStationId = SlidingMenuItem.TAXI_STATION.getPosition();
    private static final int referralId = SlidingMenuItem.REFERRAL.getPosition();
    private static final int settingsId = SlidingMenuItem.SETTINGS.getPosition();
    private static final int aboutId = SlidingMenuItem.ABOUT.getPosition();
    private static final int sendLogsId = SlidingMenuItem.SEND_LOGS.getPosition();

    public MenuFragmentFactory(SlidingMenuManager menuManager) {
        this.menuManager = menuManager;
    }

    // Picks the fragment for a menu item depending on the current role type
    public BaseFragment createFragment(SlidingMenuItem item, boolean authorized) {
        // The status is read again on every call, so the same item can give a different fragment
        // once the status changes.
        int roleId = getAuthManager().getStatus();
        int position = item.getPosition();

        BaseFragment fragment;
        // The first matching position wins. SEND_LOGS is the only item that ignores the status.
        if (position == topAreaId) fragment = createTopAreaFragment(roleId, authorized);
        else if (position == billId) fragment = createBillFragment(roleId);
        else if (position == clientsId) fragment = createClientsFragment(roleId);
        else if (position == driversId) fragment = createDriversFragment(roleId);
        else if (position == callTaxiId) fragment = createCallTaxiFragment(roleId);
        else if (position == myOrdersId) fragment = createMyOrdersFragment(roleId);
        else if (position == taxiStationId) fragment = createTaxiStationFragment(roleId);
        else if (position == referralId) fragment = createReferralFragment(roleId);
        else if (position == settingsId) fragment = createSettingsFragment(roleId);
        else if (position == aboutId) fragment = createAboutFragment(roleId);
        else if (position == sendLogsId) fragment = SendLogsFragment.newInstance();
        else fragment = null;

        // Null when no cached position matches, or when the helper itself returned null. Callers
        // must handle a null result.
        return fragment;
    }

    /**
     * Status values 0, 1 and 3 to 7 all get AboutFragment with 0. Status 2, or any other value,
     * falls through to null.
     */
    private BaseFragment createAboutFragment(int roleId) {
        BaseFragment fragment;
        if (roleId == 0) fragment = AboutFragment.newInstance(0);
        else if (roleId == 1) fragment = AboutFragment.newInstance(0);
        else if (roleId == 3) fragment = AboutFragment.newInstance(0);
        else if (roleId == 4) fragment = AboutFragment.newInstance(0);
        else if (roleId == 5) fragment = AboutFragment.newInstance(0);
        else if (roleId == 6) fragment = AboutFragment.newInstance(0);
        else if (roleId == 7) fragment = AboutFragment.newInstance(0);
        else fragment = null;
        return fragment;
    }

    /**
     * Status 0 gets the system settings screen. Statuses 1 and 3 to 7 get the settings pager at 0.
     * Any other value gives null.
     */
    private BaseFragment createSettingsFragment(int roleId) {
        BaseFragment fragment;
        if (roleId == 0) fragment = SystemSettingsFragment.newInstance(false);
        else if (roleId == 1) fragment = SettingsPagerFragment.newInstance(0, false);
        else if (roleId == 3) fragment = SettingsPagerFragment.newInstance(0, false);
        else if (roleId == 4) fragment = SettingsPagerFragment.newInstance(0, false);
        else if (roleId == 5) fragment = SettingsPagerFragment.newInstance(0, false);
        else if (roleId == 6) fragment = SettingsPagerFragment.newInstance(0, false);
        else if (roleId == 7) fragment = SettingsPagerFragment.newInstance(0, false);
        else fragment = null;
        return fragment;
    }

    /**
     * Status 4 only starts requestCountryList and returns null; the country callback shows the
     * screen later. Statuses 5 to 7 get their fragment from the activity. Unlisted statuses keep
     * the initial null.
     */
    private BaseFragment createReferralFragment(int roleId) {
        BaseFragment fragment = null;
        if (roleId == 0) fragment = ReferralFragment.newInstance();
        else if (roleId == 1) {
            // For status 1, whether the device profile is activated decides between RocketFragment
            // and the referral screen.
            if (!App.instance.preferences.isDeviceProfileActivated()) fragment = RocketFragment.newInstance();
            else fragment = ReferralFragment.newInstance();
        } else if (roleId == 3) fragment = AddPhoneFragment.newInstance((Country) null);
        else if (roleId == 4) requestCountryList();
        else if (roleId == 5) fragment = getActivity().buildReferralFragment();
        else if (roleId == 6) fragment = getActivity().buildReferralFragment();
        else if (roleId == 7) fragment = getActivity().buildReferralFragment();
        return fragment;
    }

    /**
     * Every listed status gets the same station screen; only an unlisted status gives null.
     */
    private BaseFragment createTaxiStationFragment(int roleId) {
        BaseFragment fragment;
        if (roleId == 0) fragment = TaxiStationFragment.newInstance();
        else if (roleId == 1) fragment = TaxiStationFragment.newInstance();
        else if (roleId == 3) fragment = TaxiStationFragment.newInstance();
        else if (roleId == 4) fragment = TaxiStationFragment.newInstance();
        else if (roleId == 5) fragment = TaxiStationFragment.newInstance();
        else if (roleId == 6) fragment = TaxiStationFragment.newInstance();
        else if (roleId == 7) fragment = TaxiStationFragment.newInstance();
        else fragment = null;
        return fragment;
    }

    /**
     * Same status split as the clients, drivers and bill helpers: 3 asks for a phone, and 4 starts
     * the country request and returns null.
     */
    private BaseFragment createMyOrdersFragment(int roleId) {
        BaseFragment fragment = null;
        if (roleId == 0) fragment = CurrentOrdersFragment.newInstance();
        else if (roleId == 1) fragment = CurrentOrdersFragment.newInstance();
        else if (roleId == 3) fragment = AddPhoneFragment.newInstance((Country) null);
        else if (roleId == 4) requestCountryList();
        else if (roleId == 5) fragment = CurrentOrdersFragment.newInstance();
        else if (roleId == 6) fragment = CurrentOrdersFragment.newInstance();
        else if (roleId == 7) fragment = CurrentOrdersFragment.newInstance();
        return fragment;
    }

    /**
     * Every listed status opens order creation; an unlisted one gives null.
     */
    private BaseFragment createCallTaxiFragment(int roleId) {
        BaseFragment fragment;
        if (roleId == 0) fragment = CreateOrderFragment.newInstance();
        else if (roleId == 1) fragment = CreateOrderFragment.newInstance();
        else if (roleId == 3) fragment = CreateOrderFragment.newInstance();
        else if (roleId == 4) fragment = CreateOrderFragment.newInstance();
        else if (roleId == 5) fragment = CreateOrderFragment.newInstance();
        else if (roleId == 6) fragment = CreateOrderFragment.newInstance();
        else if (roleId == 7) fragment = CreateOrderFragment.newInstance();
        else fragment = null;
        return fragment;
    }

    /**
     * Statuses 5 to 7 get SixLevelFragment with true; the clients item uses false for the same
     * statuses.
     */
    private BaseFragment createDriversFragment(int roleId) {
        BaseFragment fragment = null;
        if (roleId == 0) fragment = DriversFragment.newInstance();
        else if (roleId == 1) fragment = DriversFragment.newInstance();
        else if (roleId == 3) fragment = AddPhoneFragment.newInstance((Country) null);
        else if (roleId == 4) requestCountryList();
        else if (roleId == 5) fragment = SixLevelFragment.newInstance(true);
        else if (roleId == 6) fragment = SixLevelFragment.newInstance(true);
        else if (roleId == 7) fragment = SixLevelFragment.newInstance(true);
        return fragment;
    }

    /**
     * Statuses 0 and 1 get the clients list. Unlisted statuses give null.
     */
    private BaseFragment createClientsFragment(int roleId) {
        BaseFragment fragment = null;
        if (roleId == 0) fragment = ClientsFragment.newInstance();
        else if (roleId == 1) fragment = ClientsFragment.newInstance();
        else if (roleId == 3) fragment = AddPhoneFragment.newInstance((Country) null);
        else if (roleId == 4) requestCountryList();
        else if (roleId == 5) fragment = SixLevelFragment.newInstance(false);
        else if (roleId == 6) fragment = SixLevelFragment.newInstance(false);
        else if (roleId == 7) fragment = SixLevelFragment.newInstance(false);
        return fragment;
    }

    /**
     * The local is typed BaseSearchFragment, so every fragment assigned here must be of that type;
     * AddPhoneFragment and AccountFragment are assigned to it too.
     */
    private BaseFragment createBillFragment(int roleId) {
        BaseSearchFragment fragment = null;
        if (roleId == 0) fragment = BillFragment.newInstance();
        else if (roleId == 1) fragment = BillFragment.newInstance();
        else if (roleId == 3) fragment = AddPhoneFragment.newInstance((Country) null);
        else if (roleId == 4) requestCountryList();
        else if (roleId == 5) {
            // Needs both a selected account and hasAccounts() returning true. Otherwise an error
            // goes through the app's error toaster and null is returned, so the caller shows
            // nothing.
            if (App.instance.config.getSelectedAccount() != null && App.instance.config.hasAccounts()) {
                final ArrayList<PsgrAccount> phone = App.instance.config.getAccounts();
                final ArrayList<DrvCurrency> system = App.instance.config.getCurrencies();

                fragment = AccountFragment.newInstance(phone, system);
            } else {
                App.instance.getErrorToaster().showError("Ошибка получения счетов");
            }
        } else if (roleId == 6) {
            // Repeats the status 5 branch exactly.
            if (App.instance.config.getSelectedAccount() != null && App.instance.config.hasAccounts()) {
                final ArrayList<PsgrAccount> phone = App.instance.config.getAccounts();
                final ArrayList<DrvCurrency> system = App.instance.config.getCurrencies();

                fragment = AccountFragment.newInstance(phone, system);
            } else {
                App.instance.getErrorToaster().showError("Ошибка получения счетов");
            }
        } else if (roleId == 7) {
            // Repeats the status 5 branch exactly.
            if (App.instance.config.getSelectedAccount() != null && App.instance.config.hasAccounts()) {
                final ArrayList<PsgrAccount> phone = App.instance.config.getAccounts();
                final ArrayList<DrvCurrency> system = App.instance.config.getCurrencies();

                fragment = AccountFragment.newInstance(phone, system);
            } else {
                App.instance.getErrorToaster().showError("Ошибка получения счетов");
            }
        }
        return fragment;
    }

    /**
     * `authorized` only matters for status 4. Statuses 5 and 6 may change the shared email flag or
     * send mail as a side effect of building the fragment.
     */
    private BaseFragment createTopAreaFragment(int roleId, boolean authorized) {
        BaseFragment fragment = null;
        if (roleId == 0) fragment = LoginEmailFragment.newInstance(false, null, null);
        else if (roleId == 1) {
            if (!App.instance.preferences.isDeviceProfileActivated()) fragment = RocketFragment.newInstance();
            else fragment = LoginEmailFragment.newInstance(false, null, null);
        } else if (roleId == 3) fragment = AddPhoneFragment.newInstance((Country) null);
        else if (roleId == 4) fragment = createWhenAuthorized(authorized);
        else if (roleId == 5) fragment = createDelayedFragment(roleId);
        else if (roleId == 6) fragment = createProfileFragment();
        else if (roleId == 7) fragment = DriverCardPagerFragment.newInstance(0);
        return fragment;
    }

    /**
     * When not authorized, it only starts the country and phone request and returns null;
     * ConfirmPhoneFragment appears later from the callback.
     */
    private BaseFragment createWhenAuthorized(boolean authorized) {
        BaseFragment fragment;
        if (authorized) fragment = DriverCardPagerFragment.newInstance(0);
        else {
            requestCountryList();
            fragment = null;
        }
        return fragment;
    }

    private BaseFragment createProfileFragment() {
        BaseFragment fragment;
        // A static flag shared with SlidingMenuManager. Once set, later taps for status 6 open the
        // driver card straight away and send no mail.
        if (SlidingMenuManager.emailVerified) {
            fragment = DriverCardPagerFragment.newInstance(0);
        } else {
            authorizeAndOpen();
            fragment = null;
        }
        return fragment;
    }

    /**
     * Asks the auth client to send a confirmation mail. Either callback closes the side menu if it
     * is open, then pushes its own fragment, so the caller has nothing to return.
     */
    private void authorizeAndOpen() {
        getAuthManager().sendConfirmationMail(new StartErrorCallback() {
            @Override
            public void onStart() {
                // Setting the flag when the request starts means the next status 6 tap on the top
                // area skips the mail, whether or not the mail arrives.
                SlidingMenuManager.emailVerified = true;
                final LetterSendFragment fragment = LetterSendFragment.newInstance(2);
                // postToggleSideMenu toggles the menu, so it is called only while the menu is
                // open; an unconditional call would open a closed menu.
                if (getActivity().isSideMenuOpen()) {
                    MenuFragmentFactory.this.getActivity().postToggleSideMenu();
                }

                getActivity().showFragment(fragment, true);
            }

            @Override
            public void onError(APIError error) {
                // When the request fails, it still opens the driver card instead of the
                // letter-sent screen.
                final DriverCardPagerFragment fragment = DriverCardPagerFragment.newInstance(0);
                if (MenuFragmentFactory.this.getActivity().isSideMenuOpen()) {
                    MenuFragmentFactory.this.getActivity().postToggleSideMenu();
                }

                getActivity().showFragment(fragment, true);
            }
        });
    }

    /**
     * Asks the auth client for a country and phone. A selection opens ConfirmPhoneFragment for
     * them on the current activity.
     */
    private void requestCountryList() {
        getAuthManager().getPhoneCountry(new CountrySelectCallback() {
            @Override
            public void onCountrySelected(Country country, String phone) {
                final ConfirmPhoneFragment confirmPhoneFragment = ConfirmPhoneFragment.newInstance(country, phone);
                getActivity().showFragment(confirmPhoneFragment, true);
            }

            @Override
            public void onStart() {
                // onStart shows a short toast using the activity's base context; no fragment is
                // pushed from this callback.
                Toast.makeText(getActivity().getBaseContext(),
                        "Ошибка получения списка стран или/и телефона для подтверждения",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Looked up from App.instance on every call, not cached in a field.
     */
    private AuthClient getAuthManager() {
        return App.instance.getAuthClient();
    }

    /**
     * Trace for status 5: if confirmation has not been clicked and the flag is false, the flag is
     * set to true, status 5 is scheduled on the menu manager with 2000, and AddEmailFragment is
     * returned. A second tap before the click finds the flag true and gets
     * DriverCardPagerFragment.
     */
    private BaseFragment createDelayedFragment(int roleId) {
        BaseFragment fragment;
        // Once the activity reports the confirmation as clicked, the flag is ignored and the
        // driver card is always returned.
        if (!getActivity().isEmailConfirmationClicked()) {
            if (SlidingMenuManager.emailVerified) {
                fragment = DriverCardPagerFragment.newInstance(0);
            } else {
                SlidingMenuManager.emailVerified = true;
                final AddEmailFragment addEmailFragment = AddEmailFragment.newInstance(true);
                // The schedule is queued before the fragment is returned; nothing here cancels it
                // if the user leaves the screen.
                menuManager.scheduleStatus(roleId, 2000);

                fragment = addEmailFragment;
            }
        } else {
            fragment = DriverCardPagerFragment.newInstance(0);
        }
        return fragment;
    }

    /**
     * Resolved at call time, so callbacks that run later act on whichever activity is current
     * then, not the one current when the request started.
     */
    private Act getActivity() {
        return App.instance.getCurrentActivity();
    }
}
