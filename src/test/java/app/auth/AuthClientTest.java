/*
 * Runs the auth client end to end against local servers started by StandInServers; each test
 * drives a flow over real HTTP and checks which callback method the client answers with. Answer
 * implements any callback interface as a reflection proxy that records the first method called,
 * and its await runs the Robolectric main looper until that call arrives. setUp starts the
 * servers, grants location permission and simulates a device position before it creates the
 * client, so the client can pick a current city. tearDown stops the client's profile polling, then
 * the servers. Helpers register, log in, confirm a phone and fetch cards, so each test can chain
 * these flows.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.auth.Inner.model.APIError;
import app.auth.Responses.City;
import app.auth.Responses.Country;
import app.auth.Responses.CreditCard;
import app.auth.Responses.PersonFind;
import app.auth.Responses.Taxi;
import est.auth.callback.ActionErrorCallback;
import est.auth.callback.ActionStepErrorCallback;
import est.auth.callback.CardListCallback;
import est.auth.callback.CityListCallback;
import est.auth.callback.CountryListCallback;
import est.auth.callback.CountryTaxiFullCallback;
import est.auth.callback.CountryTaxiListener;
import est.auth.callback.ErrorMessageCallback;
import est.auth.callback.FetchErrorCallback;
import est.auth.callback.MultiStepErrorCallback;
import est.auth.callback.PersonFindCallback;
import est.auth.callback.ProgressErrorCallback;
import est.auth.callback.SaveErrorCallback;
import est.auth.callback.SimpleErrorCallback;
import est.auth.callback.SubmitErrorCallback;
import est.auth.callback.TaxiListCallback;
import est.auth.request.LanguageRequest;
import est.auth.request.PhoneLanguageCountryRequest;
import est.auth.request.RegisterRequest;
import est.auth.request.ResetPasswordRequest;
import est.auth.request.SignUpRequest;
import est.auth.request.VerifyCodeRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import est.taxi.android.HostRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StandInServers;

/** The auth library through AuthClientFactory.create(...) as App calls it, against the auth stand-in. */
@RunWith(HostRunner.class)
@Config(application = android.app.Application.class) // the auth library needs no App
public class AuthClientTest {
    /**
     * One phone number reused by the tests that register by phone, confirm a phone or recover a
     * password; setUp gives each test fresh servers.
     */
    private static final String PHONE = "+79001112233";

    private StandInServers servers;
    private AuthClient client;

    /** Any callback interface: the first method called, with its arguments. */
    static final class Answer<T> {
        /**
         * The proxy handed to the client as its callback.
         */
        final T cb;
        final CountDownLatch done = new CountDownLatch(1);
        volatile String name;
        volatile Object[] args;

        Answer(Class<T> type) {
            cb = type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (proxy, method, a) -> {
                        // equals, hashCode and toString on the proxy go to this Answer and return
                        // early, so they neither count as an answer nor open the latch.
                        if (method.getDeclaringClass() == Object.class) return method.invoke(this, a);
                        // Every call counts the latch down, but only the first one fills name and
                        // args, so a later call never overwrites the answer under test.
                        if (name == null) {
                            args = a;
                            name = method.getName();
                        }
                        done.countDown();
                        return null;
                    }));
        }

        /** Waits (running the main looper) for the answer; returns the method's name. */
        String await() throws InterruptedException {
            // At most 600 rounds of 50 ms, about 30 seconds. Each round runs everything queued on
            // the paused main looper, so callbacks posted to the main thread get delivered, then
            // waits briefly on the latch.
            for (int i = 0; i < 600 && done.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                done.await(50, TimeUnit.MILLISECONDS);
            }
            // If the wait runs out, the test fails with "no answer" instead of returning null.
            assertNotNull("no answer", name);
            return name;
        }

        @SuppressWarnings("unchecked")
        <A> A arg() {
            // Only the first argument is returned, and the cast is unchecked, so a wrong type
            // parameter fails with ClassCastException where the caller assigns it.
            return (A) args[0];
        }
    }

    /**
     * Used for every call, so each request gets a fresh Answer and latch.
     */
    static <T> Answer<T> on(Class<T> type) {
        return new Answer<>(type);
    }

    /** The flows end in one of several callbacks, by the person's state; any but an error will do. */
    static void assertOk(String answer) {
        // String.matches needs the whole name to match, so exactly onError, onFailure or onTimeout
        // fail the assertion; the name doubles as the failure message.
        assertFalse(answer, answer.matches("onError|onFailure|onTimeout"));
    }

    @Before
    public void setUp() throws Exception {
        servers = StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the simulated position are set before the client is created, so it
        // can read the device position and choose the city near it; countriesCitiesAndTaxiServices
        // expects Kazan.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location kazan = new Location(LocationManager.GPS_PROVIDER); // the device is in Kazan
        kazan.setLatitude(55.8);
        kazan.setLongitude(49.1);
        kazan.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(kazan);
        client = AuthClientFactory.create(app, Environment.PROD, false, false);
    }

    @After
    public void tearDown() {
        // The client's profile polling is stopped before the servers go down.
        client.stopProfilePolling();
        servers.stop();
    }

    private String register(String email, String phone, String password) throws InterruptedException {
        SignUpRequest request = new SignUpRequest();
        request.setEmail(email);
        request.setPhoneNumber(phone);
        request.setPassword(password);
        // Every registration uses country id 643, the same id fetchCities is called with in
        // countriesCitiesAndTaxiServices.
        request.setCountryId(643);
        Answer<MultiStepErrorCallback> a = on(MultiStepErrorCallback.class);
        client.registerUser(request, null, a.cb);
        // Returns only the callback name; callers wrap it in assertOk because registration can end
        // in several callbacks.
        return a.await();
    }

    /**
     * Returns the whole Answer, not just the name, so a test can also inspect the error argument,
     * as the 401 check does.
     */
    private Answer<CountryTaxiFullCallback> logIn(String phone, String password) throws InterruptedException {
        RegisterRequest request = new RegisterRequest();
        request.setPhoneNumber(phone);
        request.setPassword(password);
        Answer<CountryTaxiFullCallback> a = on(CountryTaxiFullCallback.class);
        client.loginUser(request, a.cb);
        a.await();
        return a;
    }

    /** Registers by e-mail, then adds PHONE and confirms it by the SMS code: it becomes the default phone. */
    private void registerWithConfirmedPhone() throws InterruptedException {
        assertOk(register("ivan@example.com", null, "secret"));
        PhoneLanguageCountryRequest add = new PhoneLanguageCountryRequest();
        add.setPhone(PHONE);
        add.setCountryId(643);
        Answer<FetchErrorCallback> added = on(FetchErrorCallback.class);
        client.addPhone(add, added.cb);
        // Each step must reach onStart before the next one starts; the SMS request comes before
        // confirmation so the servers hold a code for PHONE.
        assertEquals("onStart", added.await());

        LanguageRequest sms = new LanguageRequest();
        sms.setPhone(PHONE);
        Answer<ActionErrorCallback> sent = on(ActionErrorCallback.class);
        client.requestSmsConfirmation(sms, sent.cb);
        assertEquals("onStart", sent.await());
        assertFalse(client.isPhoneVerified(PHONE)); // not confirmed yet

        VerifyCodeRequest wrong = new VerifyCodeRequest();
        wrong.setPhone(PHONE);
        wrong.setCode("wrong");
        Answer<CountryTaxiListener> refused = on(CountryTaxiListener.class);
        client.confirmPhone(wrong, refused.cb);
        // The wrong code must be refused with onError; the right one, read from the servers, must
        // then be accepted and mark the phone as verified.
        assertEquals("onError", refused.await());

        VerifyCodeRequest right = new VerifyCodeRequest();
        right.setPhone(PHONE);
        right.setCode(servers.auth.smsCode(PHONE));
        Answer<CountryTaxiListener> confirmed = on(CountryTaxiListener.class);
        client.confirmPhone(right, confirmed.cb);
        assertOk(confirmed.await());
        assertTrue(client.isPhoneVerified(PHONE));
    }

    /**
     * Every card fetch must answer onCards; the list is that callback's first argument.
     */
    private List<CreditCard> cards() throws InterruptedException {
        Answer<CardListCallback> a = on(CardListCallback.class);
        client.fetchCreditCards(a.cb);
        assertEquals("onCards", a.await());
        return a.arg();
    }

    @Test
    public void findRegisterAndLogInWithPassword() throws Exception {
        Answer<PersonFindCallback> unknown = on(PersonFindCallback.class);
        client.findPerson(PHONE, false, unknown.cb);
        assertEquals("onError", unknown.await()); // status 15: no such person

        assertOk(register(null, PHONE, "secret"));
        Answer<PersonFindCallback> found = on(PersonFindCallback.class);
        client.findPerson(PHONE, false, found.cb);
        assertEquals("onPersonFound", found.await());
        PersonFind person = found.arg();
        assertTrue(person.isRegistered());

        Answer<CountryTaxiFullCallback> wrong = logIn(PHONE, "guess");
        // A wrong password answers onError, and its APIError carries HTTP code 401.
        assertEquals("onError", wrong.name);
        assertEquals(401, ((APIError) wrong.arg()).httpCode());

        // The token read before the login must differ from the one after it, and the client's
        // person id must match the found person.
        String before = client.getAccessToken();
        Answer<CountryTaxiFullCallback> right = logIn(PHONE, "secret");
        assertOk(right.name);
        assertTrue(client.isAuthorized());
        assertEquals(person.getPersonId(), client.getPersonId());
        assertNotEquals(before, client.getAccessToken());
    }

    @Test
    public void recoverPasswordBySmsCode() throws Exception {
        Answer<ActionStepErrorCallback> nobody = on(ActionStepErrorCallback.class);
        client.sendPasswordRecoverySms("+79990000000", nobody.cb);
        assertEquals("onError", nobody.await()); // status 60: no such person

        assertOk(register(null, PHONE, "forgotten"));
        Answer<ActionStepErrorCallback> sent = on(ActionStepErrorCallback.class);
        client.sendPasswordRecoverySms(PHONE, sent.cb);
        assertEquals("onStart", sent.await());
        // The code is read straight from the servers, as a user would read it from the SMS.
        String code = servers.auth.smsCode(PHONE);

        Answer<SaveErrorCallback> badCode = on(SaveErrorCallback.class);
        // Prefixing "x" makes a code that can't match, e.g. 1234 becomes x1234, which must be
        // refused.
        client.checkRecoveryCode(PHONE, "x" + code, badCode.cb);
        assertEquals("onError", badCode.await());
        Answer<SaveErrorCallback> goodCode = on(SaveErrorCallback.class);
        client.checkRecoveryCode(PHONE, code, goodCode.cb);
        assertEquals("onStart", goodCode.await());

        ResetPasswordRequest reset = new ResetPasswordRequest();
        // The reset carries only phone, code and new password; afterwards the old password must be
        // rejected and the new one accepted.
        reset.setPhone(PHONE);
        reset.setCode(code);
        reset.setNewPassword("remembered");
        Answer<SubmitErrorCallback> changed = on(SubmitErrorCallback.class);
        client.recoverPassword(reset, changed.cb);
        assertEquals("onStart", changed.await());

        assertEquals("onError", logIn(PHONE, "forgotten").name);
        assertOk(logIn(PHONE, "remembered").name);
    }

    @Test
    public void addAndConfirmPhone() throws Exception {
        registerWithConfirmedPhone();
        assertTrue(client.hasPhone(PHONE));
    }

    @Test
    public void countriesCitiesAndTaxiServices() throws Exception {
        Answer<CountryListCallback> countries = on(CountryListCallback.class);
        client.fetchCountries(countries.cb);
        assertEquals("onCountries", countries.await());
        // The servers answer with two countries, and the first city for country 643 is Moscow.
        assertEquals(2, countries.<List<Country>>arg().size());

        Answer<CityListCallback> cities = on(CityListCallback.class);
        client.fetchCities(643, cities.cb);
        assertEquals("onCities", cities.await());
        City moscow = cities.<List<City>>arg().get(0);
        assertEquals("Moscow", moscow.getCityName());

        registerWithConfirmedPhone(); // taxi services are asked for the person's default phone
        assertEquals("Kazan", client.getCurrentCity().getCityName()); // the city nearest to the device
        Answer<TaxiListCallback> taxis = on(TaxiListCallback.class);
        // Selecting Moscow rather than the current city Kazan must still return its two services,
        // the first marked default with value 1 and having one host.
        client.selectCity(moscow, taxis.cb);
        assertEquals("onTaxis", taxis.await());
        List<Taxi> list = taxis.arg();
        assertEquals(2, list.size());
        assertEquals(1, list.get(0).getIsDefault());
        assertEquals(1, list.get(0).getHosts().size());
    }

    @Test
    public void addAndDeleteCard() throws Exception {
        assertOk(register("ivan@example.com", null, "secret"));
        assertTrue(cards().isEmpty());

        Answer<ErrorMessageCallback> form = on(ErrorMessageCallback.class);
        client.bindCreditCard(form.cb);
        assertEquals("onSuccess", form.await());
        // the card form's page, filled in and sent, redirects to a URL with the orderId
        String formUrl = form.arg();
        // The form URL becomes the pay URL by swapping /form/ for /pay/, with the card number and
        // expiry added as query parameters.
        HttpURLConnection bank = (HttpURLConnection) new URL(formUrl.replace("/form/", "/pay/")
                + "?pan=4111111111111111&expiry=12/30").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        bank.setInstanceFollowRedirects(false);
        assertEquals(302, bank.getResponseCode());
        // The greedy regex drops everything up to the last orderId=, e.g. a Location ending in
        // ?orderId=42 leaves 42.
        String orderId = bank.getHeaderField("Location").replaceAll(".*orderId=", "");

        Answer<SimpleErrorCallback> bound = on(SimpleErrorCallback.class);
        client.finishCardBinding(orderId, bound.cb);
        assertEquals("onStart", bound.await());
        List<CreditCard> cards = cards();
        assertEquals(1, cards.size());
        // The masked number keeps the first six and the last four of the 16 digits and stars the
        // six in between; the only card must also be the default.
        assertEquals("411111******1111", cards.get(0).getMaskedPan());
        assertTrue(cards.get(0).isDefault());

        Answer<ProgressErrorCallback> deleted = on(ProgressErrorCallback.class);
        // Deleting by the card's id must leave the list empty again.
        client.deleteCreditCard(cards.get(0).getCardId(), deleted.cb);
        assertEquals("onStart", deleted.await());
        assertTrue(cards().isEmpty());
    }

    @Test
    public void expiredAccessTokenIsRefreshedOn401() throws Exception {
        assertOk(register("ivan@example.com", null, "secret"));
        String expired = client.getAccessToken();
        // After the servers expire all tokens, the next card fetch must still answer onCards, and
        // the client must then hold a new token and stay authorized.
        servers.auth.expireAccessTokens();

        assertTrue(cards().isEmpty()); // answered after one refresh and retry
        assertNotEquals(expired, client.getAccessToken());
        assertTrue(client.isAuthorized());
    }
}
