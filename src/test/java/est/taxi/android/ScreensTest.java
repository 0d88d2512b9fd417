/*
 * Checks that every side-menu item opens the expected screen, both for a guest and for a logged-in
 * passenger, and that the connection error screen appears while the servers are down and its retry
 * recovers. The servers run once for the whole class, and each test's app is ended before the next
 * test starts. Both menu tests build an item-to-screen map and hand it to opensEach, which opens
 * the items in insertion order.
 */
package est.taxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import est.taxi.android.ui.SlidingMenuManager.SlidingMenuItem;
import est.taxi.android.ui.fragments.AboutFragment;
import est.taxi.android.ui.fragments.AccountFragment;
import est.taxi.android.ui.fragments.AddEmailFragment;
import est.taxi.android.ui.fragments.ConnectionErrorFragment;
import est.taxi.android.ui.fragments.CreateOrderFragment;
import est.taxi.android.ui.fragments.CurrentOrdersFragment;
import est.taxi.android.ui.fragments.LoginEmailFragment;
import est.taxi.android.ui.fragments.ReferralPagerFragment;
import est.taxi.android.ui.fragments.SettingsPagerFragment;
import est.taxi.android.ui.fragments.SixLevelFragment;
import est.taxi.android.ui.fragments.SystemSettingsFragment;
import est.taxi.android.ui.fragments.menu.BillFragment;
import est.taxi.android.ui.fragments.menu.ClientsFragment;
import est.taxi.android.ui.fragments.menu.DriversFragment;
import est.taxi.android.ui.fragments.menu.ReferralFragment;
import est.taxi.android.ui.fragments.menu.TaxiStationFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** Each side-menu item opens its screen, for a guest and for a logged-in passenger; the connection error screen. */
@RunWith(HostRunner.class)
public class ScreensTest {
    /**
     * The servers start once, before any test launches Act, because App reads the server setting
     * when Robolectric creates it.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        Start.startServers();
    }

    /**
     * After each test the socket is disconnected and polling and background tasks are stopped. It
     * then waits until no request is in flight and the main looper has been idle for 500 ms, so
     * late answers don't reach the next test's app.
     */
    @After
    public void end() throws Exception {
        Start.end();
    }

    @AfterClass
    public static void stopServers() {
        Start.stopServers();
    }

    /** Opens each item as the menu does and checks that its screen is the one on top of the app's screen stack. */
    private static void opensEach(Act act, Map<SlidingMenuItem, Class<?>> screens) throws Exception {
        // Each item is opened from whatever screen the previous item left on top, so the order of
        // the map's entries is part of what is tested.
        for (Map.Entry<SlidingMenuItem, Class<?>> e : screens.entrySet()) {
            act.showMenuItem(e.getKey());
            // waitFor gives up after 30 s without failing, so the assertions below are what report
            // a screen that never showed.
            Start.waitFor(() -> e.getValue().isInstance(act.getTopFragment()) && act.getTopFragment().isVisible());
            // This compares exact classes, so a subclass that passes the isInstance wait still
            // fails here; the item's name is the failure message.
            assertEquals(e.getKey().name(), e.getValue(), act.getTopFragment().getClass());
            assertTrue(e.getKey().name(), act.getTopFragment().isVisible());
        }
    }

    @Test
    public void eachMenuItemOpensItsScreenForAGuest() throws Exception {
        // launch grants the permissions and returns only once a screen other than the splash is on
        // top.
        Act act = Start.launch();
        // Every screen in the map below relies on the auth client reporting status 0 before any
        // login.
        assertEquals(0, App.instance.getAuthClient().getStatus());
        Map<SlidingMenuItem, Class<?>> screens = new LinkedHashMap<>();
        // For a guest, CLIENTS and DRIVERS open separate screens, while for the logged-in
        // passenger below both open SixLevelFragment.
        screens.put(SlidingMenuItem.TOP_AREA, LoginEmailFragment.class);
        screens.put(SlidingMenuItem.BILL, BillFragment.class);
        screens.put(SlidingMenuItem.CLIENTS, ClientsFragment.class);
        screens.put(SlidingMenuItem.DRIVERS, DriversFragment.class);
        screens.put(SlidingMenuItem.MY_ORDERS, CurrentOrdersFragment.class);
        screens.put(SlidingMenuItem.TAXI_STATION, TaxiStationFragment.class);
        screens.put(SlidingMenuItem.REFERRAL, ReferralFragment.class);
        screens.put(SlidingMenuItem.SETTINGS, SystemSettingsFragment.class);
        screens.put(SlidingMenuItem.ABOUT, AboutFragment.class);
        // CALL_TAXI comes last, so the test ends on the order creation screen.
        screens.put(SlidingMenuItem.CALL_TAXI, CreateOrderFragment.class);
        opensEach(act, screens);
    }

    @Test
    public void eachMenuItemOpensItsScreenForALoggedInPassenger() throws Exception {
        // OrderJobsTest.logIn returns the Act with the passenger already logged in.
        Act act = OrderJobsTest.logIn();
        assertEquals(5, App.instance.getAuthClient().getStatus()); // a confirmed phone, no e-mail yet
        Map<SlidingMenuItem, Class<?>> screens = new LinkedHashMap<>();
        screens.put(SlidingMenuItem.TOP_AREA, AddEmailFragment.class);
        screens.put(SlidingMenuItem.BILL, AccountFragment.class);
        // Two keys may share a screen class; only the keys must be unique in the map.
        screens.put(SlidingMenuItem.CLIENTS, SixLevelFragment.class);
        screens.put(SlidingMenuItem.DRIVERS, SixLevelFragment.class);
        screens.put(SlidingMenuItem.MY_ORDERS, CurrentOrdersFragment.class);
        screens.put(SlidingMenuItem.TAXI_STATION, TaxiStationFragment.class);
        screens.put(SlidingMenuItem.REFERRAL, ReferralPagerFragment.class);
        screens.put(SlidingMenuItem.SETTINGS, SettingsPagerFragment.class);
        screens.put(SlidingMenuItem.ABOUT, AboutFragment.class);
        screens.put(SlidingMenuItem.CALL_TAXI, CreateOrderFragment.class);
        opensEach(act, screens);
        // the side menu's account panel: a page per account the server sent at login, with its balance
        act.findViewById(R.id.sideMenu_panelNum1).performClick();
        // Waits for both the account screen and its balance text, since the texts can arrive after
        // the screen is on top.
        Start.waitFor(() -> act.getTopFragment() instanceof AccountFragment && Start.texts(act).contains("rub 0"));
        // The failure message lists every visible text of the top screen.
        assertTrue(Start.texts(act).toString(), Start.texts(act).contains("rub 0"));
    }

    @Test
    public void theConnectionErrorScreenWhenTheServersAreDownAndItsRetry() throws Exception {
        // Logging in first leaves a saved session for the restarted app to load.
        OrderJobsTest.logIn();
        // the process starts again (its socket closes, App is created anew) and loads the saved session from the servers
        App.instance.networkManager.disconnect();
        App.instance.onCreate();
        // A new Act is built on the re-created App, while the earlier Act is simply left unused.
        Act restarted = Robolectric.buildActivity(Act.class).setup().get();
        // its splash is done (what it loads reaches the app's current screen) before the app is opened again
        Start.waitFor(() -> App.instance.getAuthClient().getStatus() == 5 && Start.top(restarted) instanceof CreateOrderFragment);
        assertEquals(5, App.instance.getAuthClient().getStatus());
        // The finally block brings the servers back up even if an assertion fails, so later tests
        // and the class teardown find them running.
        Start.servers.down();
        Act act;
        try { // the app is opened again while the servers are down: the splash can't get the passenger's context
            act = Robolectric.buildActivity(Act.class).setup().get();
            // With the servers down, the splash ends on the error screen instead of order
            // creation.
            Start.waitFor(() -> Start.top(act) instanceof ConnectionErrorFragment);
            assertEquals(ConnectionErrorFragment.class, Start.top(act).getClass());
            Start.top(act).getView().findViewById(R.id.reconnectButton).performClick(); // still down
            // Waits for the error toast text that the failed retry shows.
            Start.waitFor(() -> "Ошибка подключения".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            assertEquals("Ошибка подключения", ShadowToast.getTextOfLatestToast());
            // A failed retry keeps the error screen on top.
            assertEquals(ConnectionErrorFragment.class, Start.top(act).getClass());
        } finally {
            Start.servers.up();
        }
        // act is declared outside the try so the retry can be pressed here, after the servers are
        // back up.
        Start.top(act).getView().findViewById(R.id.reconnectButton).performClick();
        // Both the order screen and a live socket are required before the retry counts as
        // recovered.
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment && App.instance.networkManager.isConnected());
        assertEquals(CreateOrderFragment.class, Start.top(act).getClass());
        assertTrue(App.instance.networkManager.isConnected());
    }
}
