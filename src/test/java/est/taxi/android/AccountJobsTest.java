package est.taxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import app.auth.Inner.model.APIError;
import app.auth.Responses.CreditCard;
import est.auth.callback.CardListCallback;
import est.taxi.android.ui.SlidingMenuManager.SlidingMenuItem;
import est.taxi.android.json.HistorycalOrder;
import est.taxi.android.json.PsgrAddr;
import est.taxi.android.network.RequestSender;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.network.socket_requests.PsgrTakeOrder;
import est.taxi.android.ui.fragments.CreateOrderFragment;
import est.taxi.android.ui.fragments.CurrentOrdersFragment;
import est.taxi.android.ui.fragments.FeedbackFragment;
import est.taxi.android.ui.fragments.HistoryOrderFragment;
import est.taxi.android.ui.fragments.AddEmailFragment;
import est.taxi.android.ui.fragments.DriverCardPagerFragment;
import est.taxi.android.ui.fragments.FAddCard;
import est.taxi.android.ui.fragments.FDriverCardAboutMeEdit;
import est.taxi.android.ui.fragments.PhotoFragment;
import est.taxi.android.ui.fragments.SelectCityFragment;
import est.taxi.android.ui.fragments.SelectCountryFragment;
import est.taxi.android.ui.fragments.SelectTaxiServiceFragment;
import est.taxi.android.ui.fragments.SettingsPagerFragment;
import est.taxi.android.utils.PreferencesUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SocketStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J13-J17: orders and history, feedback, profile, payment cards and settings of a logged-in passenger. */
@RunWith(HostRunner.class)
public class AccountJobsTest {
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

    /** Waits for a list screen and taps the row showing the text. */
    private static void pick(Act act, Class<?> screen, String text) throws Exception {
        Start.waitFor(() -> screen.isInstance(Start.top(act)));
        ListView list = Start.top(act).getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Start.texts(row, new ArrayList<>()).contains(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(text + " not in " + screen.getSimpleName());
    }

    /** Runs the main looper (and the stand-ins' answers) for a while. */
    private static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Start.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Taps a side-menu item as the user does. */
    private static void menu(Act act, SlidingMenuItem item) throws Exception {
        ListView list = act.findViewById(R.id.left_drawer);
        int index = act.getSideMenu().indexOfItem(item);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        settle(1500);
    }

    /** Sends an order from a place of the address book as CreateOrderFragment.submitOrder does; returns its id. */
    private static long takeOrder(Act act, long placeId) throws Exception {
        int before = Start.servers.socket.orderIds().size();
        PsgrTakeOrder order = new PsgrTakeOrder();
        order.setFromAddress(new PsgrAddr("{\"t\":2,\"id\":" + placeId + "}"), false);
        order.fillRequest();
        RequestSender.sendTakeOrder(act, order);
        Start.waitFor(() -> Start.servers.socket.orderIds().size() > before);
        List<Long> ids = Start.servers.socket.orderIds();
        return ids.get(ids.size() - 1);
    }


    @Test
    public void j13CurrentOrdersHistoryAndAPastOrder() throws Exception {
        Act act = OrderJobsTest.logIn();
        long past = takeOrder(act, 901), current = takeOrder(act, 902);
        Start.servers.socket.setStatus(past, SocketStandIn.DONE);
        Start.servers.socket.advance(current); // a car is going: the app stops pulling the searching order to the front
        settle(2000);
        menu(act, SlidingMenuItem.MY_ORDERS);
        assertEquals(CurrentOrdersFragment.class, Start.top(act).getClass());
        ListView list = Start.top(act).getView().findViewById(R.id.fr_current_orders_list_view);
        Start.waitFor(() -> list.getAdapter().getCount() == 2); // the active order, then the history's closed one
        assertEquals(current, ((PsgrOrder) list.getAdapter().getItem(0)).getId());
        assertTrue(Start.texts(list.getAdapter().getView(0, null, list), new ArrayList<>()).contains("Airport"));
        assertEquals(past, (long) ((HistorycalOrder) list.getAdapter().getItem(1)).getOrderId());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Start.waitFor(() -> Start.top(act) instanceof HistoryOrderFragment);
        assertTrue(Start.texts(act).containsAll(List.of("Central station", "Taxi 11", "Moscow", "100")));
        Start.controller.recreate(); // the phone turns on the past order: Android builds its screen again
    }

    /** Finds the visible view with the id on the top screen (a pager's page included). */
    private static View view(Act act, int id) {
        return find(Start.top(act).getView(), id);
    }

    private static View find(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void j14FeedbackToTheServiceReachesTheServer() throws Exception {
        Act act = OrderJobsTest.logIn();
        menu(act, SlidingMenuItem.ABOUT);
        view(act, R.id.tabTitleFrameL1).performClick(); // the feedback page: rate the app, or write to the service
        settle(500);
        act.findViewById(R.id.commentButton).performClick();
        Start.waitFor(() -> Start.top(act) instanceof FeedbackFragment);
        view(act, R.id.txv_send).performClick(); // an empty message is not sent
        settle(500);
        assertTrue(Start.servers.localApi.feedback.isEmpty());
        ((EditText) view(act, R.id.fr_feedback_message)).setText("Водитель вежлив & polite");
        view(act, R.id.txv_send).performClick();
        Start.waitFor(() -> !(Start.top(act) instanceof FeedbackFragment));
        assertEquals(1, Start.servers.localApi.feedback.size());
        Map<String, String> sent = Start.servers.localApi.feedback.get(0);
        assertEquals("Водитель вежлив & polite", sent.get("message")); // the server decodes the form once
        assertEquals("Capital Taxi", sent.get("taxi_name"));
        assertEquals(act.getString(R.string.feedback_message_sent), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the settings from the side menu and returns the texts of its three pages (system, map, language). */
    private static List<String> settingsPages(Act act) throws Exception {
        menu(act, SlidingMenuItem.SETTINGS);
        assertEquals(SettingsPagerFragment.class, Start.top(act).getClass());
        List<String> texts = new ArrayList<>(Start.texts(act));
        for (int tab : new int[] {R.id.tabTitleFrameL1, R.id.tabTitleFrameL2}) {
            view(act, tab).performClick();
            settle(300);
            texts.addAll(Start.texts(act));
        }
        return texts;
    }

    @Test
    public void j17SettingsShowCityTaxiMapAndLanguageAndAreKeptAfterARestart() throws Exception {
        Act act = OrderJobsTest.logIn();
        // the code offers no language or map choice: the pages show the stored values (PreferencesUtils)
        List<String> shown = settingsPages(act);
        assertTrue(shown.toString(), shown.containsAll(List.of("Moscow", "Capital Taxi", "Тип карты: 1", "Язык: default")));
        assertTrue(view(act, R.id.logoutButton) != null); // a logged-in person may log out here
        // kept after a restart: the preferences a new start reads (App makes PreferencesUtils anew) hold the same values
        PreferencesUtils stored = new PreferencesUtils();
        assertEquals("Moscow", stored.getDeviceProfile().getCityName());
        assertEquals("Capital Taxi", stored.getDeviceProfile().getTaxiName());
        assertEquals(App.instance.preferences.getMapType(), stored.getMapType());
        assertEquals(App.instance.preferences.getInterfaceLanguage(), stored.getInterfaceLanguage());
    }

    /** Taps a view that reads touches (down, then up in place), as a finger does. */
    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps the side menu's top area: the person's card (a person without an e-mail is first offered to add one, once). */
    private static void openProfile(Act act) throws Exception {
        act.findViewById(R.id.sideMenuTopArea).performClick();
        settle(1500);
        if (Start.top(act) instanceof AddEmailFragment) act.findViewById(R.id.sideMenuTopArea).performClick();
        Start.waitFor(() -> Start.top(act) instanceof DriverCardPagerFragment);
        assertEquals(DriverCardPagerFragment.class, Start.top(act).getClass());
        settle(1000);
    }

    @Test
    public void j16CardAddedThroughTheBankFormIsTheDefaultAndCanBeDeleted() throws Exception {
        Act act = OrderJobsTest.logIn();
        openProfile(act);
        tap(view(act, R.id.flCreditCard)); // no card yet: the add-card form
        bindCard(act, "4111111111111111");
        assertEquals("Карта успешно добавлена", ShadowToast.getTextOfLatestToast());
        Start.waitFor(() -> view(act, R.id.afl_default_credit_cart) != null);
        assertTrue(Start.texts(act).containsAll(List.of("4111 11** **** 1111", "5/30"))); // the first card is the default
        view(act, R.id.afl_default_credit_cart).performClick(); // the cards
        Start.waitFor(() -> Start.top(act) instanceof FDriverCardAboutMeEdit);
        view(act, R.id.flDeleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.waitFor(() -> "Карта успешно удалена".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(cards().isEmpty());
    }

    /** On the add-card form the user fills the bank's form in the web view; its answer redirects to the URL carrying the order id. */
    private static void bindCard(Act act, String pan) throws Exception {
        Start.waitFor(() -> Start.top(act) instanceof FAddCard);
        WebView web = (WebView) view(act, R.id.webView);
        String form = shadowOf(web).getLastLoadedUrl();
        assertTrue(form, form.contains("/bank/form/"));
        HttpURLConnection sent = (HttpURLConnection) new URL(form.replace("/form/", "/pay/")
                + "?pan=" + pan + "&expiry=2030-05-31").openConnection();
        sent.setInstanceFollowRedirects(false);
        assertEquals(302, sent.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sent.getHeaderField("Location"));
        Start.waitFor(() -> !(Start.top(act) instanceof FAddCard));
    }

    /** The person's cards as the auth server holds them (the client's card list call). */
    private static List<CreditCard> cards() throws Exception {
        List<ArrayList<CreditCard>> cards = new ArrayList<>();
        App.instance.getAuthClient().fetchCreditCards(new CardListCallback() {
            @Override public void onCards(ArrayList<CreditCard> list) { cards.add(list); }
            @Override public void onError(APIError error) { throw new AssertionError(error.message()); }
        });
        Start.waitFor(() -> !cards.isEmpty());
        return cards.get(0);
    }

    @Test
    public void j16ASecondCardChosenOnTheEditScreenBecomesTheDefault() throws Exception {
        Act act = OrderJobsTest.logIn();
        openProfile(act);
        tap(view(act, R.id.flCreditCard));
        bindCard(act, "4111111111111111");
        Start.waitFor(() -> view(act, R.id.afl_default_credit_cart) != null);
        view(act, R.id.afl_default_credit_cart).performClick();
        Start.waitFor(() -> Start.top(act) instanceof FDriverCardAboutMeEdit);
        // the card pager's last page adds a card
        ViewPager pager = (ViewPager) view(act, R.id.viewPager);
        Start.waitFor(() -> pager.getAdapter().getCount() == 2);
        pager.setCurrentItem(1);
        settle(300);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.llEmpty).getVisibility() == View.VISIBLE) page.performClick();
        }
        bindCard(act, "5500000000000004");
        Start.waitFor(() -> Start.top(act) instanceof FDriverCardAboutMeEdit);
        ViewPager cards = (ViewPager) view(act, R.id.viewPager);
        Start.waitFor(() -> cards.getAdapter().getCount() == 3);
        List<CreditCard> held = cards();
        long first = held.get(0).getCardId(), second = held.get(1).getCardId();
        assertEquals(first, defaultCard());
        cards.setCurrentItem(1); // the second card, then save (the profile's name, gender and birth date are required)
        aboutMe(act);
        view(act, R.id.actionbarSaveButton).performClick();
        Start.waitFor(() -> Start.top(act) instanceof DriverCardPagerFragment);
        Start.waitFor(() -> defaultCard() == second);
        assertEquals(second, defaultCard());
    }

    /** The id of the card the auth server holds as the default. */
    private static long defaultCard() {
        try {
            for (CreditCard card : cards()) if (card.isDefault()) return card.getCardId();
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void j15NameAndAboutMeEditedOnTheProfileAreShown() throws Exception {
        Act act = OrderJobsTest.logIn();
        openProfile(act);
        view(act, R.id.llMainPart).performClick(); // about me: the edit screen
        Start.waitFor(() -> Start.top(act) instanceof FDriverCardAboutMeEdit);
        aboutMe(act);
        view(act, R.id.actionbarSaveButton).performClick();
        Start.waitFor(() -> Start.top(act) instanceof DriverCardPagerFragment);
        settle(2000);
        assertTrue(Start.texts(act).toString(), Start.texts(act).contains("Ivan Petrov"));
        // after the save the client reloads the person from the auth server: it holds what was sent
        app.auth.Responses.PersonInfo person = App.instance.getAuthClient().getPersonInfo();
        assertEquals(List.of("Ivan", "Petrov", "M", "1990-05-17"),
                List.of(person.getFirstName(), person.getLastName(), person.getGender(), person.getBirthDate()));
    }

    /** Fills the profile's name, family name, gender and birth date on the edit screen. */
    private static void aboutMe(Act act) throws Exception {
        ((EditText) view(act, R.id.etName)).setText("Ivan");
        ((EditText) view(act, R.id.etFamily)).setText("Petrov");
        view(act, R.id.frameMale).performClick();
        view(act, R.id.frameBirthDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
    }

    @Test
    public void j15PhotoTakenForTheProfileIsUploadedToTheServer() throws Exception {
        Act act = OrderJobsTest.logIn();
        openProfile(act);
        view(act, R.id.llMainPart).performClick();
        Start.waitFor(() -> Start.top(act) instanceof FDriverCardAboutMeEdit);
        // the device has a camera app: tapping the avatar asks it for a photo
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.packageName = camera.activityInfo.applicationInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        view(act, R.id.ivAvatar).performClick();
        Intent asked = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
        // the camera answers as Android's does without EXTRA_OUTPUT: the picture in the "data" extra
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        shadowOf(act).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        Start.waitFor(() -> Start.top(act) instanceof PhotoFragment);
        view(act, R.id.actionbarSaveButton).performClick(); // take it as the avatar
        Start.waitFor(() -> Start.top(act) instanceof FDriverCardAboutMeEdit);
        // uploaded: the person's picture tag names the photo the auth server keeps
        Start.waitFor(() -> App.instance.getAuthClient().getPersonInfo().getProfilePictureTag() != null);
        String tag = App.instance.getAuthClient().getPersonInfo().getProfilePictureTag();
        byte[] kept = Start.servers.auth.photo(tag);
        Bitmap uploaded = BitmapFactory.decodeByteArray(kept, 0, kept.length);
        assertEquals(List.of(40, 30), List.of(uploaded.getWidth(), uploaded.getHeight()));
    }

    @Test
    public void j17TaxiServiceChosenInTheSystemSettingsIsJoinedAfterTheRestartAndKept() throws Exception {
        SignInJobsTest.registerElsewhere("+79167778899", "secret7");
        Act act = Start.launch();
        SignInJobsTest.logIn(act, "9167778899", "secret7"); // no location fix: the user picks the city
        pick(act, SelectCountryFragment.class, "Russia");
        pick(act, SelectCityFragment.class, "Moscow");
        Start.waitFor(() -> App.instance.networkManager.isConnected() && Start.top(act) instanceof CreateOrderFragment);
        // the code offers no language or map choice; the system settings page changes the region or the taxi service
        menu(act, SlidingMenuItem.SETTINGS);
        view(act, R.id.flButton2).performClick();
        pick(act, SelectTaxiServiceFragment.class, "Economy");
        // the server keeps it as the passenger's default; then the app restarts (Android starts Act anew)
        Start.waitFor(act::isFinishing);
        Act again = Robolectric.buildActivity(Act.class, shadowOf(act).getNextStartedActivity()).setup().get();
        Start.waitFor(() -> Start.top(again) instanceof CreateOrderFragment && App.instance.networkManager.isConnected());
        assertEquals(CreateOrderFragment.class, Start.top(again).getClass());
        assertTrue(Start.servers.socket.lastReceived("psgr-init").contains("\"taxi-id\":12"));
        assertEquals(12, new PreferencesUtils().getDeviceProfile().getTaxiId());
    }
}
