/*
 * Drives the passenger app's referral screens, promo landings, about page, guest side menu and
 * background receivers end to end on Robolectric, against the servers Start launches once for the
 * class. Most tests log in through OrderJobsTest.logIn, tap views of the activity Act, and poll
 * with Start.waitFor until the top fragment or a server-side record changes. Those server-side
 * records are read back through Start.servers. Start.end runs after each test and
 * Start.stopServers once after the last, so tests share running servers but not their per-test
 * state. Intents the app starts are caught with Robolectric shadows instead of being opened.
 */
package est.taxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FcmBroadcastProcessor;

import est.taxi.android.json.Referral;
import est.taxi.android.network.FirebaseMessagingServiceImpl;
import est.taxi.android.ui.SlidingMenuManager.SlidingMenuItem;
import est.taxi.android.ui.fragments.AboutFragment;
import est.taxi.android.ui.fragments.QrCodeFragment;
import est.taxi.android.ui.fragments.ReferralPagerFragment;
import est.taxi.android.ui.fragments.SixLevelFragment;
import est.taxi.android.ui.fragments.promo.landings.LandingContentFragment;
import est.taxi.android.ui.fragments.promo.landings.LandingContentItemFragment;
import est.taxi.android.ui.fragments.promo.landings.LandingListFragment;
import est.taxi.android.ui.fragments.WebPageFragment;
import est.taxi.android.ui.fragments.menu.BillFragment;
import est.taxi.android.ui.fragments.menu.ClientsFragment;
import est.taxi.android.ui.fragments.menu.DriversFragment;
import est.taxi.android.ui.fragments.menu.TaxiStationFragment;
import est.taxi.android.utils.ReferrerReceiver;
import est.taxi.android.utils.location.LocationChangedReceiver;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J18 referral program, J19 promo landings, J20 about and its web page, J21 the side menu of other roles, J23 background work. */
@RunWith(HostRunner.class)
public class MoreJobsTest {
    /**
     * Starting the servers once per class spares each test the start-up; their data then carries
     * over between tests unless Start.end clears it.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        Start.startServers();
    }

    @After
    public void end() throws Exception {
        Start.end();
    }

    @AfterClass
    public static void stopServers() {
        Start.stopServers();
    }


    /** Taps a side menu list item; the menu must list it. */
    private static void tapMenu(Act act, SlidingMenuItem item) throws InterruptedException {
        // Failing here with the item's name says more than the index lookup would if the current
        // role's menu lacks the item.
        assertTrue(item + " not in the menu", act.getSideMenu().hasItem(item));
        ListView list = act.findViewById(R.id.left_drawer);
        int pos = act.getSideMenu().indexOfItem(item);
        // The row view comes from the adapter, so the click works without the drawer being opened
        // or laid out.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        // Returns once any fragment is on top; the callers then wait for the exact screen they
        // expect.
        Start.waitFor(() -> Start.top(act) != null);
    }

    @Test
    public void j18ReferralCodeLinkQrShareAndReferralsList() throws Exception {
        Act act = OrderJobsTest.logIn();
        String token = App.instance.getAuthClient().getAccessToken();
        // The referral is put on the server under the passenger's access token before the screen
        // opens, so it is already there when the app later asks for referrals.
        Start.servers.socket.addReferral(token, "Olga", "Petrova", "+79005550001", false);
        // The code and invite link come from the config the app loaded, so the assertions compare
        // the screen with what the app itself holds.
        String code = App.instance.config.getZeroConfig().getRefcode(), link = App.instance.config.getZeroConfig().getInviteUrl();

        tapMenu(act, SlidingMenuItem.REFERRAL);
        Start.waitFor(() -> Start.top(act) instanceof ReferralPagerFragment);
        ListView services = act.findViewById(R.id.lvTaxiServices); // its third page: the services of the city the location found
        // Two services are expected for the city found by the location.
        Start.waitFor(() -> services.getCount() == 2);
        assertEquals(List.of("Capital Taxi", "Economy"), List.of(services.getItemAtPosition(0), services.getItemAtPosition(1)));
        android.view.View page = act.findViewById(R.id.txvPromoCode1).getRootView();
        StringBuilder boxes = new StringBuilder();
        // Each box shows one character of the code; joined in order they must spell the whole
        // six-character code.
        for (int id : new int[]{R.id.txvPromoCode1, R.id.txvPromoCode2, R.id.txvPromoCode3, R.id.txvPromoCode4, R.id.txvPromoCode5, R.id.txvPromoCode6}) {
            boxes.append(((TextView) page.findViewById(id)).getText());
        }
        assertEquals(6, code.length());
        assertEquals(code, boxes.toString());
        // The link must end with the code, and the second link part on the page shows the code
        // alone.
        assertTrue(link.endsWith("/invite/" + code));
        assertEquals(code, ((TextView) page.findViewById(R.id.tvReferralLinkPart2)).getText().toString());

        page.findViewById(R.id.icon_share_new).performClick();
        // The started activity is the share chooser; the text to share sits in the intent it wraps
        // under EXTRA_INTENT.
        Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.icon_show_qrCode).performClick();
        Start.waitFor(() -> Start.top(act) instanceof QrCodeFragment);
        assertEquals(code, ((TextView) Start.top(act).getView().findViewById(R.id.tvCode)).getText().toString());
        // A non-null drawable shows the QR image was made; its content is not checked.
        assertNotNull(((android.widget.ImageView) Start.top(act).getView().findViewById(R.id.ivQrCode)).getDrawable());

        // the referrals list is for level 6 and up: the passenger adds an e-mail (the menu's top area at level 5)
        SignInJobsTest.addEmail(act, "me@mail.example");
        // The e-mail raises the passenger to status 6, which the referrals list requires.
        Start.waitFor(() -> App.instance.getAuthClient().getStatus() >= 6);
        assertEquals(6, App.instance.getAuthClient().getStatus());
        // After the connections drop, the app reconnects and asks for its referrals again, and
        // only that answer fills activeReferrals.
        Start.servers.socket.dropConnections(); // the app reconnects and asks for its referrals again
        Start.waitFor(() -> App.instance.config.activeReferrals.size() > 0);
        act.findViewById(R.id.sideMenu_panelNum2).performClick(); // clients: the passengers who came with the code
        // The screen and the list name are awaited together because the list can appear before its
        // rows load.
        Start.waitFor(() -> Start.top(act) instanceof SixLevelFragment && listedReferrals(act).contains("Olga"));
        assertTrue(listedReferrals(act).contains("Olga"));
    }

    /**
     * Returns the landing item fragment now shown, or null while none is visible, so it can be
     * polled.
     */
    private static LandingContentItemFragment item(Act act) {
        for (androidx.fragment.app.Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof LandingContentItemFragment && f.isVisible()) return (LandingContentItemFragment) f;
        }
        return null;
    }

    /**
     * Joins the first names with ';'; a missing list or adapter yields an empty string, so a
     * polled check keeps waiting instead of throwing.
     */
    private static String listedReferrals(Act act) {
        ListView list = act.findViewById(R.id.listView);
        StringBuilder names = new StringBuilder();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.append(((Referral) list.getAdapter().getItem(i)).getFirstName()).append(';');
        }
        return names.toString();
    }

    @Test
    public void j19PromoLandingsListContentItemAndShare() throws Exception {
        Act act = OrderJobsTest.logIn();
        tapMenu(act, SlidingMenuItem.REFERRAL);
        Start.waitFor(() -> Start.top(act) instanceof ReferralPagerFragment);
        act.findViewById(R.id.flTabPromotion).performClick();
        Start.waitFor(() -> act.findViewById(R.id.lsvLandings) != null);
        ListView landings = act.findViewById(R.id.lsvLandings);
        assertTrue(Start.texts(landings.getAdapter().getView(0, null, landings), new ArrayList<>()).contains("Invite friends"));

        // A null row view is passed; the list's click listener uses only the position.
        landings.performItemClick(null, 0, 0);
        Start.waitFor(() -> Start.top(act) instanceof LandingContentFragment);
        ListView items = Start.top(act).getView().findViewById(R.id.lsvLandingContentItemList);
        items.performItemClick(null, 0, 0);
        // Waits for both the visible item and its slider title, since the slider's texts are read
        // next.
        Start.waitFor(() -> item(act) != null && act.findViewById(R.id.txvSliderTitle) != null);
        android.view.View slider = item(act).getView(); // the item and, in its slider, its subjects
        assertTrue(Start.texts(slider, new ArrayList<>()).containsAll(List.of("Posts for social networks", "Ride with us", "promo.service.example")));

        slider.findViewById(R.id.btnShareInSocialNet).performClick();
        Intent share = shadowOf(act).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The extra's default is 0, so reading 1 proves the button set it.
        assertEquals(1, share.getIntExtra("selected_subject", 0));
        // Android opens ShareActivity: the post and the code, shared as text
        ShareActivity sharing = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertEquals("Ride with us", ((TextView) sharing.findViewById(R.id.tvTitle)).getText().toString());
        sharing.findViewById(R.id.btnShare).performClick();
        String text = shadowOf(sharing).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must carry the post's link and end with the title extra the landing
        // passed on.
        assertTrue(text, text.contains("https://promo.service.example/ride") && text.endsWith(share.getStringExtra("title")));
    }

    @Test
    public void j21GuestMenuShowsBillClientsDriversAndTaxiStation() throws Exception {
        // Launched without logging in, so the side menu is a guest's.
        Act act = Start.launch();
        act.findViewById(R.id.sideMenu_panelNum1).performClick();
        Start.waitFor(() -> Start.top(act) instanceof BillFragment);
        // A guest's balance shows a dash.
        assertEquals("-", ((TextView) Start.top(act).getView().findViewById(R.id.tvBalance)).getText().toString());

        act.findViewById(R.id.sideMenu_panelNum2).performClick();
        Start.waitFor(() -> Start.top(act) instanceof ClientsFragment);
        assertTrue(Start.texts(act).contains("Клиенты"));

        act.findViewById(R.id.sideMenu_panelNum3).performClick();
        Start.waitFor(() -> Start.top(act) instanceof DriversFragment);
        assertTrue(Start.texts(act).contains("Водители"));

        tapMenu(act, SlidingMenuItem.TAXI_STATION);
        Start.waitFor(() -> Start.top(act) instanceof TaxiStationFragment);
        // Only the list's presence is checked, since a guest has no home city and so no services
        // to show.
        assertNotNull(Start.top(act).getView().findViewById(R.id.lvTaxiServices)); // a guest has no home city: no services
    }

    @Test
    public void j20AboutAndTheRulesWebPage() throws Exception {
        Act act = Start.launch();
        tapMenu(act, SlidingMenuItem.ABOUT);
        Start.waitFor(() -> Start.top(act) instanceof AboutFragment);
        AboutFragment about = (AboutFragment) Start.top(act);
        about.getView().findViewById(R.id.tabTitleFrameL2).performClick();
        Start.waitFor(() -> about.getView().findViewById(R.id.llRulesButton) != null);
        TextView version = about.getView().findViewById(R.id.version);
        // The label shows the app's version name after the prefix "v ".
        assertEquals("v " + App.instance.getVersionName(), version.getText().toString());

        about.getView().findViewById(R.id.llRulesButton).performClick();
        Start.waitFor(() -> Start.top(act) instanceof WebPageFragment);
        assertEquals("https://www.service.example/app/rules/",
                shadowOf((android.webkit.WebView) Start.top(act).getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void j23PushTokenLocationReferrerAndTimeChange() throws Exception {
        // Logging in gives the person an id on the auth server to record the push token against.
        OrderJobsTest.logIn();
        // a new token reaches the app as Firebase hands it over: a NEW_TOKEN intent to the bound messaging service
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(App.instance.getPackageName());
        // Binding the messaging service lets the processor below deliver its intent to it, as on a
        // device.
        shadowOf(App.instance).setComponentNameAndServiceForBindService(new ComponentName(App.instance, FirebaseMessagingServiceImpl.class),
                Robolectric.buildService(FirebaseMessagingServiceImpl.class, bind).create().get().onBind(bind));
        new FcmBroadcastProcessor(App.instance).process(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-token-1"));
        long person = App.instance.getAuthClient().getPersonId();
        // The token travels asynchronously to the auth server, so the test polls until the server
        // records it for this person.
        Start.waitFor(() -> "push-token-1".equals(Start.servers.auth.pushToken(person)));
        assertEquals("push-token-1", Start.servers.auth.pushToken(person));

        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend42&utm_medium=sms");
        new ReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), referrer);
        // Only the utm_source value of the referrer string is expected under the stored key.
        assertEquals("friend42", RuntimeEnvironment.getApplication().getSharedPreferences("est.SETTINGS", 0)
                .getString("est.PREF_REFERRER_LINK", null));

        Location old = new Location("gps");
        old.setLatitude(55.70);
        old.setLongitude(37.50);
        old.setAccuracy(50);
        // The saved fix is an hour old and less accurate than the next one, so the receiver is
        // expected to replace it.
        old.setTime(System.currentTimeMillis() - 3_600_000);
        App.instance.preferences.saveLastLocation(old);
        Location now = new Location("gps");
        now.setLatitude(55.7518);
        now.setLongitude(37.6180);
        now.setAccuracy(10);
        now.setTime(System.currentTimeMillis());
        // The new fix reaches the receiver as a Location extra of a plain intent.
        new LocationChangedReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("est.location", now));
        assertEquals(55.7518, App.instance.preferences.getLastLocation().getLatitude(), 1e-6);

        // Act registers its TimeSetReceiver: the server time difference is computed anew, later than before
        long difference = App.instance.config.getSessionParam().getTimeDifference();
        // The 50 ms pause guarantees that a recomputed difference is at least 50 ms larger than
        // the one read just before.
        Thread.sleep(50);
        // The broadcast reaches the receiver Act registered, which computes the server time
        // difference anew.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Start.waitFor(() -> App.instance.config.getSessionParam().getTimeDifference() >= difference + 50);
        assertTrue(App.instance.config.getSessionParam().getTimeDifference() >= difference + 50);
    }
}
