/*
 * Runs the sign-in journeys J2 to J7 end to end. Each test first sets up server-side state
 * directly over HTTP, for example registering a person and confirming the phone with the SMS code
 * the auth server holds. After that it drives the app only by clicking its views and keypad, then
 * checks both the auth client's status and what the server's own API reports. The helpers build on
 * one another: typePhone opens the login screen and types digits, logIn adds the send and password
 * steps, pick chooses a list row by name, and menu opens a drawer item by its code.
 */
package est.taxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.Responses.City;
import app.auth.Responses.Country;

import est.taxi.android.ui.SlidingMenuManager;
import est.taxi.android.ui.components.NavigationAdapter;
import est.taxi.android.ui.fragments.AddEmailFragment;
import est.taxi.android.ui.fragments.AddPhoneFragment;
import est.taxi.android.ui.fragments.ConfirmPhoneFragment;
import est.taxi.android.ui.fragments.CreateOrderFragment;
import est.taxi.android.ui.fragments.CurrentOrdersFragment;
import est.taxi.android.ui.fragments.DriverCardPagerFragment;
import est.taxi.android.ui.fragments.FDriverCardAboutMeEdit;
import est.taxi.android.ui.fragments.LetterSendFragment;
import est.taxi.android.ui.fragments.LoginEmailFragment;
import est.taxi.android.ui.fragments.LoginPasswordFragment;
import est.taxi.android.ui.fragments.LogoutFragment;
import est.taxi.android.ui.fragments.PasswordRegistrationFragment;
import est.taxi.android.ui.fragments.RecoveryBySmsChangeFragment;
import est.taxi.android.ui.fragments.RecoveryBySmsCodeFragment;
import est.taxi.android.ui.fragments.RecoveryBySmsSenderFragment;
import est.taxi.android.ui.fragments.SelectCityFragment;
import est.taxi.android.ui.fragments.SelectCountryFragment;
import est.taxi.android.ui.fragments.WaitingForCallFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** J2–J7: signing in and the account's basics, from the start, through the app's own screens. */
@RunWith(HostRunner.class)
public class SignInJobsTest {
    /**
     * Keypad buttons indexed by digit, so KEYS[d - '0'] turns a character '0' to '9' into its
     * button; for example "916" clicks keys 9, 1 and 6. Any other character indexes outside the
     * array and throws.
     */
    private static final int[] KEYS = {R.id.flKey0, R.id.flKey1, R.id.flKey2, R.id.flKey3, R.id.flKey4,
            R.id.flKey5, R.id.flKey6, R.id.flKey7, R.id.flKey8, R.id.flKey9};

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

    /** Another device registered this person on the auth server and confirmed the phone by SMS. */
    static void registerElsewhere(String phone, String password) throws Exception {
        // Registration answers with tokens, and the access token authorizes the two confirmation
        // calls that follow. The phone and password are pasted into the JSON as they are, so they
        // must contain no quote or backslash.
        String tokens = post("auth/users/registration", null,
                "{\"phone_number\":\"" + phone + "\",\"password\":\"" + password + "\",\"country_id\":643}");
        String access = com.google.gson.JsonParser.parseString(tokens).getAsJsonObject().getAsJsonObject("payload")
                .getAsJsonObject("tokens").get("access_token").getAsString();
        // The code is requested first and only then read from the auth server with smsCode,
        // because the request is what creates it.
        post("auth/persons/phones/confirm/sms/request", access, "{\"phone\":\"" + phone + "\"}");
        post("auth/persons/phones/confirm/sms", access,
                "{\"phone\":\"" + phone + "\",\"code\":\"" + Start.servers.auth.smsCode(phone) + "\"}");
    }

    /**
     * Sends a JSON POST to the server's /api/ path, adding a bearer header only when an access
     * token is given. Any answer other than 200 fails the test before the body is read; the body
     * comes back as UTF-8 text.
     */
    private static String post(String path, String access, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Start.servers.url + "/api/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (access != null) c.setRequestProperty("Authorization", "Bearer " + access);
        // The body has to be written before getResponseCode is called, since asking for the
        // response is what completes the request.
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Opens the login screen from the side menu's top area and types the phone's digits on its keypad. */
    private static LoginEmailFragment typePhone(Act act, String digits) throws Exception {
        // For a guest the top area opens LoginEmailFragment, as ScreensTest also checks.
        act.findViewById(R.id.sideMenuTopArea).performClick();
        Start.waitFor(() -> Start.top(act) instanceof LoginEmailFragment);
        LoginEmailFragment login = (LoginEmailFragment) Start.top(act);
        // Only the national digits are typed; the app adds the country's code, which is how
        // "9161112233" logs in the person registered as "+79161112233".
        for (char d : digits.toCharArray()) login.getView().findViewById(KEYS[d - '0']).performClick();
        return login;
    }

    private static void typePassword(Act act, String password) throws Exception {
        Start.waitFor(() -> Start.top(act) instanceof LoginPasswordFragment);
        View view = Start.top(act).getView();
        ((EditText) view.findViewById(R.id.etPassword)).setText(password);
        // Returns right after the click; callers wait for whichever outcome they expect, such as a
        // new status, a toast or the next screen.
        view.findViewById(R.id.btnLogin).performClick();
    }

    /** J2's way: the menu's top area, the phone on the keypad, the person found, the password. */
    static void logIn(Act act, String digits, String password) throws Exception {
        LoginEmailFragment login = typePhone(act, digits);
        // For a known phone the send button leads to the password screen; for an unknown one the
        // app offers to register, as j3 shows.
        login.getView().findViewById(R.id.registrationButtonPhone).performClick();
        typePassword(act, password);
    }

    /** Clicks the row of a list screen whose item's text holds the name. */
    private static void pick(Act act, Class<?> screen, String name) throws Exception {
        Start.waitFor(() -> screen.isInstance(Start.top(act)));
        ListView list = Start.top(act).getView().findViewById(R.id.listView);
        // Names must match exactly: City and Country rows are compared by their names, other rows
        // by String.valueOf. The first match is clicked, and if nothing matches the test fails
        // naming the screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String text = item instanceof City ? ((City) item).getCityName()
                    : item instanceof Country ? ((Country) item).getCountryName() : String.valueOf(item);
            if (name.equals(text)) {
                // No row view is passed, and the position also serves as the row id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not on " + screen.getSimpleName());
    }

    @Test
    public void j2_logsInByPhoneWithThePassword() throws Exception {
        registerElsewhere("+79161112233", "secret1");
        Act act = Start.launch();
        logIn(act, "9161112233", "secret1");
        // The login answer arrives asynchronously, so the test waits for status 5 before reading
        // the auth client.
        Start.waitFor(() -> App.instance.getAuthClient().getStatus() == 5);
        assertTrue(App.instance.getAuthClient().isAuthorized());
        assertEquals(5, App.instance.getAuthClient().getStatus()); // default phone, no e-mail
        assertEquals("+7 916 111-22-33", App.instance.getAuthClient().getPhone(true)); // in the country's mask
    }

    @Test
    public void j7_choosesCountryCityAndTheCitysTaxiServiceWhoseServerTheSocketJoins() throws Exception {
        registerElsewhere("+79162223344", "secret2");
        Act act = Start.launch();
        logIn(act, "9162223344", "secret2");
        // After a password login, a person with no country or city chosen is taken to the country
        // list, then the city list.
        pick(act, SelectCountryFragment.class, "Russia");
        pick(act, SelectCityFragment.class, "Moscow");
        // Moscow has two services, "Capital Taxi" is its default: the app takes it and connects to its host
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment && App.instance.networkManager.isConnected());
        assertEquals(CreateOrderFragment.class, Start.top(act).getClass());
        // The saved profile must hold taxi id 11 and city id 1, and the socket's psgr-init message
        // must carry the same taxi-id.
        assertEquals(11, App.instance.preferences.getDeviceProfile().getTaxiId());
        assertEquals(1, App.instance.preferences.getDeviceProfile().getCityId());
        assertTrue(App.instance.networkManager.isConnected());
        String init = null;
        // The server's socket threads add to received, so it is read under its lock; if several
        // psgr-init messages arrived, the last one is checked.
        synchronized (Start.servers.socket.received) {
            for (String r : Start.servers.socket.received) if (r.contains("psgr-init")) init = r;
        }
        assertTrue(init, init != null && init.contains("\"taxi-id\":11"));
        // the menu's taxi station lists the services of the city in use
        menu(act, SlidingMenuManager.SlidingMenuItem.TAXI_STATION);
        // The wait needs both the list view to exist and its two rows to have loaded before the
        // positions are read.
        Start.waitFor(() -> act.findViewById(R.id.lvTaxiServices) != null && ((ListView) act.findViewById(R.id.lvTaxiServices)).getCount() == 2);
        ListView services = act.findViewById(R.id.lvTaxiServices);
        assertEquals(List.of("Capital Taxi", "Economy"), List.of(services.getItemAtPosition(0), services.getItemAtPosition(1)));
    }

    @Test
    public void j2_aWrongPasswordShowsTheServersErrorAndAnEmptyPhoneCannotBeSent() throws Exception {
        registerElsewhere("+79163334455", "secret3");
        Act act = Start.launch();
        // An empty digit string only opens the login screen, where the send button stays GONE
        // until digits are typed.
        LoginEmailFragment login = typePhone(act, "");
        assertEquals(View.GONE, login.getView().findViewById(R.id.registrationButtonPhone).getVisibility());
        for (char d : "9163334455".toCharArray()) login.getView().findViewById(KEYS[d - '0']).performClick();
        assertEquals(View.VISIBLE, login.getView().findViewById(R.id.registrationButtonPhone).getVisibility());
        login.getView().findViewById(R.id.registrationButtonPhone).performClick();
        typePassword(act, "wrong");
        // The wrong password is answered by a toast. The app stays on the password screen and does
        // not become authorized.
        Start.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Wrong login or password"));
        assertEquals(LoginPasswordFragment.class, Start.top(act).getClass());
        assertFalse(App.instance.getAuthClient().isAuthorized());
    }

    @Test
    public void j3_registersANewPersonWithAPasswordAndArrivesLoggedIn() throws Exception {
        Act act = Start.launch();
        LoginEmailFragment login = typePhone(act, "9164445566");
        login.getView().findViewById(R.id.registrationButtonPhone).performClick();
        // nobody has this phone: the app offers to create the person
        Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting the dialog leads to the password registration screen, where the same password
        // is typed twice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.waitFor(() -> Start.top(act) instanceof PasswordRegistrationFragment);
        View view = Start.top(act).getView();
        ((EditText) view.findViewById(R.id.etPassword)).setText("secret4");
        ((EditText) view.findViewById(R.id.etPasswordRepeat)).setText("secret4");
        view.findViewById(R.id.btnRegister).performClick();
        // The wait needs both authorization and a status above 1, so the assertion that follows
        // reads the status as updated after registration.
        Start.waitFor(() -> App.instance.getAuthClient().isAuthorized() && App.instance.getAuthClient().getStatus() > 1);
        assertTrue(App.instance.getAuthClient().isAuthorized());
        assertEquals(4, App.instance.getAuthClient().getStatus()); // a phone, not yet confirmed
        assertFalse(Start.top(act) instanceof PasswordRegistrationFragment);
        // The phone's "+" is sent as %2B in the query, and the server must now report the person
        // as registered.
        assertTrue(get("auth/users/find?phone=%2B79164445566").contains("\"is_registered\":true"));
        // the order screen asks to confirm the phone, then the country, city and service follow
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment);
        // Tapping the from-address area is what makes the order screen ask for the unconfirmed
        // phone to be confirmed.
        Start.top(act).getView().findViewById(R.id.fr_create_order_from_address_area).performClick();
        Start.waitFor(() -> Start.top(act) instanceof ConfirmPhoneFragment);
        Start.top(act).getView().findViewById(R.id.flKeySMS).performClick(); // from the free call to the SMS
        Start.top(act).getView().findViewById(R.id.confirmBySMSButton).performClick();
        // Waits until the server has made the code and the first code field has focus, so the
        // keypad digits go into the code fields.
        Start.waitFor(() -> Start.servers.auth.smsCode("+79164445566") != null
                && Start.top(act).getView().findViewById(R.id.etConfirmationCode1).hasFocus());
        // Entering the last digit is enough to move on; no confirm button is clicked before the
        // country list appears.
        for (char d : Start.servers.auth.smsCode("+79164445566").toCharArray()) Start.top(act).getView().findViewById(KEYS[d - '0']).performClick();
        pick(act, SelectCountryFragment.class, "Russia");
        pick(act, SelectCityFragment.class, "Moscow");
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment && App.instance.networkManager.isConnected());
        assertTrue(Start.top(act) instanceof CreateOrderFragment && App.instance.networkManager.isConnected());
        assertEquals(11, App.instance.preferences.getDeviceProfile().getTaxiId());
    }

    @Test
    public void j6_logsOutFromTheSettings() throws Exception {
        registerElsewhere("+79165556677", "secret6");
        Act act = Start.launch();
        logIn(act, "9165556677", "secret6");
        pick(act, SelectCountryFragment.class, "Russia");
        pick(act, SelectCityFragment.class, "Moscow");
        Start.waitFor(() -> App.instance.networkManager.isConnected());
        // Reads the refresh token from the app's saved auth preferences, with "" if it is missing.
        // The server accepts it before logout, which is why the 401 at the end shows that logout
        // revoked it.
        String refresh = act.getSharedPreferences("ESTAuthSavedData", 0).getString("est_auth_refresh_token", "");
        assertTrue(get("auth/users/access_token/update?refresh_token=" + refresh).contains("access_token"));

        menu(act, SlidingMenuManager.SlidingMenuItem.SETTINGS);
        Start.waitFor(() -> act.findViewById(R.id.logoutButton) != null);
        act.findViewById(R.id.logoutButton).performClick();
        Start.waitFor(() -> Start.top(act) instanceof LogoutFragment);
        Start.top(act).getView().findViewById(R.id.btnLogout).performClick();
        // After logout the app returns to the order screen as a guest: status 0 and no socket.
        Start.waitFor(() -> !App.instance.getAuthClient().isAuthorized() && Start.top(act) instanceof CreateOrderFragment);
        assertFalse(App.instance.getAuthClient().isAuthorized());
        assertEquals(0, App.instance.getAuthClient().getStatus());
        assertFalse(App.instance.networkManager.isConnected());
        assertEquals(CreateOrderFragment.class, Start.top(act).getClass());
        // code is used here instead of get, because get would fail on any answer other than 200.
        assertEquals(401, code("auth/users/access_token/update?refresh_token=" + refresh));
    }

    @Test
    public void j4_recoversThePasswordBySmsAndLogsInWithTheNewOne() throws Exception {
        registerElsewhere("+79166667788", "forgotten");
        Act act = Start.launch();
        LoginEmailFragment login = typePhone(act, "9166667788");
        login.getView().findViewById(R.id.registrationButtonPhone).performClick();
        Start.waitFor(() -> Start.top(act) instanceof LoginPasswordFragment);
        Start.top(act).getView().findViewById(R.id.tvForgotPassword).performClick();
        Start.waitFor(() -> Start.top(act) instanceof RecoveryBySmsSenderFragment);
        // Clicking mockButton leads to the code screen, and after it the server holds the code
        // read just below.
        Start.top(act).getView().findViewById(R.id.mockButton).performClick();
        Start.waitFor(() -> Start.top(act) instanceof RecoveryBySmsCodeFragment);
        String code = Start.servers.auth.smsCode("+79166667788");
        // Once the full code is typed, the app moves to the change-password screen by itself.
        for (char d : code.toCharArray()) Start.top(act).getView().findViewById(KEYS[d - '0']).performClick();
        Start.waitFor(() -> Start.top(act) instanceof RecoveryBySmsChangeFragment);
        View view = Start.top(act).getView();
        ((EditText) view.findViewById(R.id.etPassword)).setText("remembered");
        ((EditText) view.findViewById(R.id.etPasswordRepeat)).setText("remembered");
        view.findViewById(R.id.btnSave).performClick();
        // After saving, the app returns to the password screen, and typePassword waits for that
        // screen before typing the new password.
        typePassword(act, "remembered");
        // Logging in with the new password goes to the country list, because this person has not
        // chosen a country yet.
        Start.waitFor(() -> Start.top(act) instanceof SelectCountryFragment);
        assertTrue(App.instance.getAuthClient().isAuthorized());
        assertEquals(null, Start.servers.auth.smsCode("+79166667788")); // the code was used up
    }

    /** A person registered elsewhere by e-mail only (no phone: user level 3) logs in by e-mail. */
    private static void logInByEmailOnly(Act act, String email, String password) throws Exception {
        // Registers with an e-mail and password only. post still requires a 200 answer, but its
        // body is not used.
        post("auth/users/registration", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        act.findViewById(R.id.sideMenuTopArea).performClick();
        Start.waitFor(() -> Start.top(act) instanceof LoginEmailFragment);
        View view = Start.top(act).getView();
        // frameChangeMode switches the login screen from the phone keypad to the e-mail field.
        view.findViewById(R.id.frameChangeMode).performClick();
        ((EditText) view.findViewById(R.id.etMail)).setText(email);
        view.findViewById(R.id.registrationButton).performClick();
        typePassword(act, password);
        // Status 3 is reached asynchronously, so the test waits for it together with the order
        // screen.
        Start.waitFor(() -> App.instance.getAuthClient().getStatus() == 3 && Start.top(act) instanceof CreateOrderFragment);
        assertEquals(3, App.instance.getAuthClient().getStatus());
        assertEquals(CreateOrderFragment.class, Start.top(act).getClass()); // the order screen, as after a password login
    }

    private static AddPhoneFragment addPhone(Act act, String digits) throws Exception {
        menu(act, SlidingMenuManager.SlidingMenuItem.MY_ORDERS); // without a phone the menu asks for one
        Start.waitFor(() -> Start.top(act) instanceof AddPhoneFragment);
        AddPhoneFragment add = (AddPhoneFragment) Start.top(act);
        // Returns the screen with the digits already typed, so the caller chooses confirmation by
        // SMS or by call.
        for (char d : digits.toCharArray()) add.getView().findViewById(KEYS[d - '0']).performClick();
        return add;
    }

    @Test
    public void j5_addsAPhoneConfirmedBySmsAndTheMenuFollowsTheUserLevel() throws Exception {
        Act act = Start.launch();
        logInByEmailOnly(act, "anna@example.com", "secret5");
        addPhone(act, "9167778899").getView().findViewById(R.id.confirmBySMSButton).performClick();
        Start.waitFor(() -> Start.top(act) instanceof ConfirmPhoneFragment);
        String code = Start.servers.auth.smsCode("+79167778899");
        for (char d : code.toCharArray()) Start.top(act).getView().findViewById(KEYS[d - '0']).performClick();
        // The wait stops at any status of 5 or more, so the assertion on 6 is what separates the
        // two levels.
        Start.waitFor(() -> App.instance.getAuthClient().getStatus() >= 5);
        assertEquals(6, App.instance.getAuthClient().getStatus()); // default phone now, e-mail not verified
        assertEquals("+7 916 777-88-99", App.instance.getAuthClient().getPhone(true));
        // The menu is opened only after the confirm screen has closed, so the new level decides
        // what MY_ORDERS shows.
        Start.waitFor(() -> !(Start.top(act) instanceof ConfirmPhoneFragment));
        menu(act, SlidingMenuManager.SlidingMenuItem.MY_ORDERS); // now it offers the orders
        Start.waitFor(() -> Start.top(act) instanceof CurrentOrdersFragment);
        assertEquals(CurrentOrdersFragment.class, Start.top(act).getClass());
    }

    /** At level 5 (a phone, no e-mail) the menu's top area asks for an e-mail; the letter's note is shown, and a tap leaves it. */
    static void addEmail(Act act, String email) throws Exception {
        act.findViewById(R.id.sideMenuTopArea).performClick();
        Start.waitFor(() -> Start.top(act) instanceof AddEmailFragment);
        ((EditText) Start.top(act).getView().findViewById(R.id.etMail)).setText(email);
        Start.top(act).getView().findViewById(R.id.registrationButton).performClick();
        Start.waitFor(() -> Start.top(act) instanceof LetterSendFragment);
        assertEquals(LetterSendFragment.class, Start.top(act).getClass());
        // Tapping the note's root closes it, and the callers then wait for the order screen.
        Start.top(act).getView().findViewById(R.id.loginRoot).performClick();
    }

    @Test
    public void j5_addsAnEMailAndSendsTheConfirmationLetter() throws Exception {
        Act act = OrderJobsTest.logIn(); // settled on the order screen: the app asks nothing more of the user
        assertEquals(5, App.instance.getAuthClient().getStatus());
        addEmail(act, "vera@example.com");
        // The server has stored the e-mail but marks it as not verified.
        assertTrue(get("auth/users/find?email=vera%40example.com").contains("\"is_verified\":false"));
        // the profile's edit screen shows the e-mail in its row; the row's delete removes it
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment);
        // With an e-mail added, the top area opens the profile pager instead of the e-mail form.
        act.findViewById(R.id.sideMenuTopArea).performClick();
        Start.waitFor(() -> Start.top(act) instanceof DriverCardPagerFragment);
        Start.top(act).getView().findViewById(R.id.llMainPart).performClick();
        Start.waitFor(() -> Start.top(act) instanceof FDriverCardAboutMeEdit);
        TextView email = Start.top(act).getView().findViewById(R.id.tvEMail);
        assertEquals("vera@example.com", email.getText().toString());
        // Tapping the e-mail row reveals its delete control, which is clicked next.
        Start.top(act).getView().findViewById(R.id.flEmailFrame).performClick();
        Start.top(act).getView().findViewById(R.id.llDeleteEmail).performClick();
        // The same TextView found before the delete is watched, so the wait sees its text change
        // in place.
        Start.waitFor(() -> "Нет эл. почты".equals(email.getText().toString()));
        assertEquals("Нет эл. почты", email.getText().toString());
        // get still requires a 200 answer, so the server reports the missing person in the body
        // with "Person not found".
        assertTrue(get("auth/users/find?email=vera%40example.com").contains("Person not found"));
    }

    @Test
    public void j2_confirmsThePhoneByACallFromIt() throws Exception {
        Act act = Start.launch();
        logInByEmailOnly(act, "boris@example.com", "secret8");
        addPhone(act, "9168889900").getView().findViewById(R.id.confirmByPhoneButton).performClick();
        Start.waitFor(() -> Start.top(act) instanceof WaitingForCallFragment);
        List<String> shown = Start.texts(Start.top(act).getView(), new ArrayList<>());
        String number = null;
        // Each visible text is reduced to "+" and digits; if several start with "+7800", the last
        // one is used as the number to call.
        for (String t : shown) if (t.replaceAll("[^+0-9]", "").startsWith("+7800")) number = t.replaceAll("[^+0-9]", "");
        assertTrue(shown.toString(), number != null);
        // The auth server registers a call from the new phone to the shown number, and it must
        // accept it before the status can rise.
        assertTrue(Start.servers.auth.call("+79168889900", number));
        Start.waitFor(() -> App.instance.getAuthClient().getStatus() >= 5);
        assertEquals(6, App.instance.getAuthClient().getStatus());
    }

    /**
     * Finds the drawer row whose NavigationAdapter item has the same code as the wanted item and
     * clicks it; an item missing from the drawer fails the test.
     */
    private static void menu(Act act, SlidingMenuManager.SlidingMenuItem item) throws Exception {
        ListView list = act.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NavigationAdapter) list.getAdapter()).getMenuItem(i).getCode() == item.getCode()) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(item + " not in the menu");
    }

    /**
     * Returns the status of a plain GET without checking it, so callers can assert on codes such
     * as 401.
     */
    private static int code(String path) throws Exception {
        return ((HttpURLConnection) new URL(Start.servers.url + "/api/" + path).openConnection()).getResponseCode();
    }

    /**
     * Plain GET that fails the test on any answer other than 200 and returns the body as UTF-8
     * text.
     */
    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Start.servers.url + "/api/" + path).openConnection();
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
