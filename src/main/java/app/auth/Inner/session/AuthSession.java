/*
 * Keeps one signed-in user session on Android: tokens and the last profile id live in the
 * "ESTAuthSavedData" preferences file, while the person record and cached taxi lists live in a
 * file named "ESTAuthPersonData_" plus the person id. Server work goes through a
 * RetrofitRequester, whose TokenStore hook reads, replaces and clears the tokens held here.
 * Construction restores tokens and starts a city lookup, and startSession loads the profile and
 * schedules a reload every 30 seconds. loadProfile turns the person's phones and emails into a
 * status from 3 to 7 that is reported to statusListener, and logout resets state and status to 0.
 * Subclasses supply onProfileChanged and invalidateCaches.
 */
package app.auth.Inner.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import app.auth.Environment;
import app.auth.ImageType;
import app.auth.Inner.Utils.LocationProvider;
import app.auth.Inner.Utils.LocationResult;
import app.auth.Inner.api.callbacks.AccountCallback;
import app.auth.Inner.callbacks.ActionCallback;
import app.auth.Inner.callbacks.CancelCallback;
import app.auth.Inner.callbacks.CardListCallback;
import app.auth.Inner.callbacks.CityCallback;
import app.auth.Inner.callbacks.CityListCallback;
import app.auth.Inner.callbacks.CompletionCallback;
import app.auth.Inner.callbacks.ConfirmCallback;
import app.auth.Inner.callbacks.CountryListCallback;
import app.auth.Inner.callbacks.DismissCallback;
import app.auth.Inner.callbacks.FormUrlCallback;
import app.auth.Inner.callbacks.ItemCallback;
import app.auth.Inner.callbacks.LoadCallback;
import app.auth.Inner.callbacks.LoginCallback;
import app.auth.Inner.callbacks.MessageCallback;
import app.auth.Inner.callbacks.MessageErrorCallback;
import app.auth.Inner.callbacks.OrderCallback;
import app.auth.Inner.callbacks.PairCallback;
import app.auth.Inner.callbacks.PasswordCallback;
import app.auth.Inner.callbacks.PaymentCallback;
import app.auth.Inner.callbacks.PersonFindCallback;
import app.auth.Inner.callbacks.ProfileCallback;
import app.auth.Inner.callbacks.ProgressCallback;
import app.auth.Inner.callbacks.RefreshCallback;
import app.auth.Inner.callbacks.RegisterCallback;
import app.auth.Inner.callbacks.ReloadCallback;
import app.auth.Inner.callbacks.RetryCallback;
import app.auth.Inner.callbacks.RideCallback;
import app.auth.Inner.callbacks.RideDetailsCallback;
import app.auth.Inner.callbacks.SimpleCallback;
import app.auth.Inner.callbacks.StepCallback;
import app.auth.Inner.callbacks.StringResultCallback;
import app.auth.Inner.callbacks.SubmitCallback;
import app.auth.Inner.callbacks.TaxiListCallback;
import app.auth.Inner.callbacks.TextErrorCallback;
import app.auth.Inner.callbacks.TimedTextCallback;
import app.auth.Inner.callbacks.TokensCallback;
import app.auth.Inner.callbacks.TokensRetryCallback;
import app.auth.Inner.handlers.ProgressLongCallback;
import app.auth.Inner.model.APIError;
import app.auth.Inner.model.EmailInfo;
import app.auth.Inner.model.PersonInfo;
import app.auth.Inner.model.PhoneInfo;
import app.auth.Inner.model.ProfileStorage;
import app.auth.Inner.model.Tokens;
import app.auth.Inner.model.UserProfile;
import app.auth.Responses.City;
import app.auth.Responses.CreditCard;
import app.auth.Responses.Organization;
import app.auth.Responses.Taxi;
import est.auth.callback.EmptyCallback;
import est.auth.callback.IndexCallback;
import est.auth.callback.StartFinishCallback;
import est.auth.request.LanguageRequest;
import est.auth.request.LoginRequest;
import est.auth.request.PhoneCountryRequest;
import est.auth.request.PhoneLanguageCountryRequest;
import est.auth.request.ReferralRequest;
import est.auth.request.RefreshTokenRequest;
import est.auth.request.RegisterRequest;
import est.auth.request.ResetPasswordRequest;
import est.auth.request.SignUpRequest;
import est.auth.request.VerifyCodeRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses hear onProfileChanged after each profile load that reaches a status and after each
 * token refresh, and invalidateCaches once during construction.
 */
public abstract class AuthSession {

    /**
     * homeCity is set by each successful city resolution and, with persistCity on, also saved as
     * the default city; logout clears both fields.
     */
    City homeCity, workCity;
    Context context;
    /**
     * When non-null, resolveCity asks the server for the nearest city to these coordinates instead
     * of starting a device location lookup.
     */
    Location location = null;

    String savedName = null;

    /**
     * isPassenger selects role-dependent values: referral role 0 or 1, push app type "passenger"
     * or "driver", whether null tokens are written, and whether logout drops all stored profiles.
     */
    boolean persistCity = false,
            isPassenger = true,
            useDefaultCity = true;

    /**
     * Returns the field itself, so a caller that keeps the reference will not see a later
     * replacement of the field.
     */
    protected Tokens getTokens() {
        return tokens;
    }

    private Tokens tokens;

    /**
     * Guards activate and deactivate so the lifecycle listener hears onStart and onFinish only on
     * real transitions, never twice in a row.
     */
    private boolean sessionActive = false;

    StartFinishCallback lifecycleListener = null;
    IndexCallback statusListener = null;

    EmptyCallback requestQueue = null;

    private RetrofitRequester api;
    /**
     * loadProfile sets values 3 to 7 and logout sets 0; the poller reloads the profile only while
     * the value is above 1.
     */
    int status = 0;

    /**
     * scheduler is recreated by every startPolling call, pollingTask holds its repeating job so
     * stopPolling can cancel it, and pollingStarted keeps startSession from scheduling a second
     * job.
     */
    private ScheduledExecutorService scheduler = null;
    ScheduledFuture<?> pollingTask = null;
    private boolean pollingStarted = false;

    UserProfile lastProfile;

    /**
     * Id of the person from the last completed profile load, persisted under
     * "est_auth_last_profile_id"; 0 means none and is never written.
     */
    private long lastProfileId = 0;

    /**
     * Receives the refresh token after each completed profile load.
     */
    PushTokenManager accountSync;
    private boolean autoRefreshEnabled = true;
    /**
     * One-shot flag: loadProfile clears it when the person came from the local cache, so that copy
     * is not written back, and the next completed load sets it again.
     */
    private boolean savePersonEnabled = true;

    PersonInfo person;
    /**
     * selectedOrganization holds the person's default phone entry, and selectedPaymentOption the
     * default email entry or, lacking one, the first email; loadProfile derives the status from
     * them.
     */
    EmailInfo selectedPaymentOption;
    PhoneInfo selectedOrganization;
    PhoneInfo otherPhone;

    /**
     * Stays null until the first successful card load; removeCreditCard edits this list in place
     * after a server deletion.
     */
    ArrayList<CreditCard> creditCards = null;

    protected String phoneNumber = null;

    /**
     * Set when a card load starts, not when it succeeds.
     */
    private boolean creditCardsLoaded = false;

    /**
     * One-shot flag that is false only while a cached taxi list is being replayed, so that replay
     * is not saved again.
     */
    private boolean taxiUpdatesEnabled = true;

    ArrayList<Organization> organizations = new ArrayList<>();

    ProfileStorage profileStore;

    /**
     * The city lookup started by initialize reaches the server through findCity and thus through
     * this api. The TokenStore lets the requester read the current tokens, replace them (written
     * to preferences at once) or force a full local logout.
     */
    AuthSession(Context context, Environment environment, boolean isClientApp, boolean debugLogging, boolean includeUnsupportedCities) {

        this.context = context;

        this.useDefaultCity = includeUnsupportedCities;

        this.isPassenger = isClientApp;
        // With persistCity on, each city resolved from a location is saved as the default city,
        // and the saved one is the fallback when no location is found.
        this.persistCity = true;

        this.profileStore = new ProfileStorage(context);
        this.api = new RetrofitRequester(context, isClientApp, environment, debugLogging, new TokenStore() {
            @Override
            public Tokens getTokens() {
                return tokens;
            }

            @Override
            public void clearTokens() {
                // A cleared token store runs the full local logout, including stored profile and
                // person data cleanup.
                logout();
            }

            @Override
            public void setTokens(Tokens tokens) {
                AuthSession.this.tokens = tokens;
                saveTokens();
            }
        });

        initialize();
    }

    /**
     * Restores tokens and the last profile id from preferences, lets the subclass reset its
     * caches, then creates the push token manager and starts a city lookup.
     */
    private void initialize() {

        loadTokens();
        invalidateCaches();

        accountSync = new PushTokenManager(this, context);

        startCityLookup();
    }

    /**
     * inState true forces a fresh lookup instead of answering from an already known homeCity; the
     * callback is empty, so the only effect is on homeCity and the saved default city.
     */
    protected void startCityLookup() {

        resolveCity(new StepCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext() {
            }

            @Override
            public void onFinish() {
            }
        }, true);
    }

    protected abstract void onProfileChanged();

    protected abstract void invalidateCaches();

    /**
     * Without a lifecycle listener the flag stays false and nothing is reported.
     */
    void activate() {

        if (lifecycleListener != null && !sessionActive) {
            sessionActive = true;
            lifecycleListener.onStart();
        }
    }

    void deactivate() {

        if (lifecycleListener != null && sessionActive) {
            sessionActive = false;
            lifecycleListener.onFinish();
        }
    }

    /**
     * The field is updated before the listener hears the new value, so a listener that reads
     * status sees the same value.
     */
    void setStatus(int newStatus) {

        status = newStatus;
        if (statusListener != null) statusListener.onValue(newStatus);
    }

    /**
     * Successful lists are cached per person and region. If the request ends in onComplete without
     * a list, a cached list is replayed through this same onSuccess with taxiUpdatesEnabled off,
     * so it reaches the caller without being saved again. Example: region 12 fails, the cache
     * holds a list for 12, the flag goes false, onSuccess skips saving, resets the flag to true
     * and passes the cached list on.
     */
    void fetchTaxiServices(String email, final long regionID, final long amountPerCard, final String orderBy, final String orderDesc, final TaxiListCallback callback) {
        api.getTaxiServices(email, regionID, amountPerCard, orderBy, orderDesc, new TaxiListCallback() {

            @Override
            public void onSuccess(ArrayList<Taxi> taxiServices) {

                // Saving needs a loaded person, since the cache file is keyed by person id.
                if (taxiUpdatesEnabled) {
                    saveTaxiServices(taxiServices, regionID);
                } else {
                    taxiUpdatesEnabled = true;
                }

                callback.onSuccess(taxiServices);
            }

            // Falls back to the cached list when the request does not deliver one
            @Override
            public void onComplete() {

                // Without a person there is no cache file to read, so the caller just gets
                // onComplete.
                if (person != null) {
                    ArrayList<Taxi> taxiServices = loadTaxiServices(regionID);

                    if (taxiServices != null) {

                        taxiUpdatesEnabled = false;
                        onSuccess(taxiServices);
                    } else {
                        callback.onComplete();
                    }

                } else {
                    callback.onComplete();
                }

            }
        });
    }

    /**
     * The referral code rides in the request's description field; it is taken out and nulled
     * before sending so it is not part of the login request, then redeemed after the new tokens
     * are stored.
     */
    void loginAndSaveTokens(RegisterRequest loginParams, final RegisterCallback callback) {

        final String recoveryToken = loginParams.getDescription();
        loginParams.setDescription(null);

        api.login(loginParams, new TokensCallback() {
            @Override
            public void onSuccess(Tokens result) {

                tokens = result;
                saveTokens();

                // A failed redemption wipes the saved tokens from preferences and reports the
                // referral error instead of completing; the tokens field itself keeps the new
                // value because clearTokens edits only preferences.
                if (recoveryToken != null) {
                    useRefcode(recoveryToken, false, new DismissCallback() {
                        @Override
                        public void onComplete() {
                            callback.onComplete();
                        }

                        @Override
                        public void onError(APIError error) {
                            clearTokens();
                            callback.onError(error);
                        }
                    });
                } else {
                    callback.onComplete();
                }
            }

            @Override
            public void onFailure(APIError error) {
                 callback.onError(error);
            }
        });
    }

    /**
     * The local logout runs on both outcomes, so the device ends signed out even when the server
     * call fails.
     */
    void logoutOnServer(boolean currentDevice, final RefreshTokenRequest logoutParams, final LoginCallback callback) {

        api.logout(currentDevice, logoutParams, new LoginCallback() {
            @Override
            public void onError(APIError error) {

                logout();
                callback.onError(error);
            }

            @Override
            public void onComplete() {

                // The stored profile is looked up by the refresh token from the request and
                // removed before logout rewrites the token state.
                profileStore.deleteProfile(logoutParams.getRefreshToken());

                logout();
                callback.onComplete();
            }
        });
    }

    void sendPasswordRecoveryMail(String phone, RetryCallback callback) {
        api.sendPasswordRecoveryMail(phone, callback);
    }

    void sendPasswordRecoverySms(String phone, RetryCallback callback) {
        api.sendPasswordRecoverySms(phone, callback);
    }

    void recoverPasswordBySms(ResetPasswordRequest passwords, PaymentCallback callback) {
        api.recoverPasswordBySms(passwords, callback);
    }

    void recoverPasswordCheckCode(String currentPassword, String newPassword, ActionCallback callback) {
        api.recoverPasswordCheckCode(currentPassword, newPassword, callback);
    }

    void sendConfirmationMail(String phone, SimpleCallback callback) {
        api.sendConfirmationMail(phone, callback);
    }

    /**
     * Stores and persists the returned tokens before reporting completion, so the caller can issue
     * authorized calls at once.
     */
    void registerAndSaveTokens(SignUpRequest form, final RefreshCallback callback) {

        api.registerUser(form, new TokensCallback() {
            @Override
            public void onSuccess(Tokens tokens) {
                AuthSession.this.tokens = tokens;
                saveTokens();

                callback.onComplete();
            }

            @Override
            public void onFailure(APIError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Role type is 0 for the passenger app and 1 otherwise.
     */
    void useRefcode(String refCode, boolean success, DismissCallback callback) {

        ReferralRequest referralParams = new ReferralRequest();
        referralParams.setRefcode(refCode);
        referralParams.setRoleType(isPassenger ? 0L : 1L);

        api.useRefcode(referralParams, success, callback);
    }

    void addPhone(PhoneLanguageCountryRequest loginParams, ProfileCallback callback) {
        api.addPhone(loginParams, callback);
    }

    void addEmail(String email, ConfirmCallback callback) {
        api.addEmail(email, callback);
    }

    /**
     * After the server deletes the address, the selected email entry is dropped only when its
     * address equals the removed one; any other selection is kept.
     */
    void deleteEmail(final String addressToRemove, final CancelCallback callback) {
        api.deleteEmail(addressToRemove, new CancelCallback() {
            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }

            @Override
            public void onComplete() {

                if (selectedPaymentOption != null) {
                    if (selectedPaymentOption.getEmail() != null) {
                        if (selectedPaymentOption.getEmail().equals(addressToRemove)) {
                            selectedPaymentOption = null;
                        }
                    }
                }
                callback.onComplete();
            }
        });
    }

    void requestSms(LanguageRequest langData, CompletionCallback callback) {
        api.requestSms(langData, callback);
    }

    void confirmPhone(VerifyCodeRequest feedback, OrderCallback callback) {
        api.confirmPhone(feedback, callback);
    }

    void requestCallConfirmation(PhoneCountryRequest callData, MessageErrorCallback callback) {
        api.requestCallConfirmation(callData, callback);
    }

    /**
     * Overwrites whatever app type the request held with the role string before sending.
     */
    void registerPushToken(PushTokenRequest order, RideCallback callback) {
        order.setAppType(isPassenger ? "passenger" : "driver");

        api.registerPushToken(order, callback);
    }

    void findPerson(String regionID, boolean areaID, PersonFindCallback callback) {
        api.findPerson(regionID, areaID, callback);
    }

    void putPersonInfo(app.auth.Responses.PersonInfo feedInfo, PasswordCallback callback) {
        api.putPersonInfo(feedInfo, callback);
    }

    protected void getRegion(String areaID, ItemCallback callback) {
        api.getRegion(areaID, callback);
    }

    void getCountryList(CountryListCallback callback) {
        api.getCountryList(callback);
    }

    void getCityList(long cityId, CityListCallback callback) {
        api.getCityList(cityId, callback);
    }

    void bindCard(FormUrlCallback callback) {
        api.bindCard(callback);
    }

    void setDefaultCard(final long ID, ReloadCallback callback) {
        api.setDefaultCard(ID, callback);
    }

    /**
     * Only after the server confirms the deletion is the card taken out of the cached list.
     */
    void removeCreditCard(final long cardID, final ProgressCallback callback) {
        api.deleteCard(cardID, new ProgressCallback() {
            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }

            // Delete card locally
            @Override
            public void onComplete() {


                CreditCard cardToDelete = null;
                // The whole list is scanned; if several cards share the id, the last match is the
                // one removed.
                for (CreditCard creditCard : creditCards) {
                    if (creditCard.getCardId() == cardID) {
                        cardToDelete = creditCard;
                    }
                }
                if (cardToDelete != null) {
                    creditCards.remove(cardToDelete);
                }
                callback.onComplete();
            }
        });
    }

    /**
     * The flag is set before the request and stays set on error; loadAccount therefore retries
     * only while creditCards is still null.
     */
    void loadCreditCards(final CardListCallback callback) {

        creditCardsLoaded = true;

        api.getCreditCards(new CardListCallback() {
            @Override
            public void onSuccess(ArrayList<CreditCard> models) {

                // The cache gets its own copy, so later removals here do not alter the list handed
                // to the caller.
                creditCards = new ArrayList<>(models);
                callback.onSuccess(models);
            }

            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * A null hash is reported as an error without a request; with a null callback as well, nothing
     * happens at all.
     */
    void fetchAvatar(long ID, String cryptographicHash, PairCallback callback) {

        if (cryptographicHash != null) {
            api.getPersonAvatarUrl(ID, cryptographicHash, callback);
        } else if (callback != null) {
            callback.onError(new APIError("getPersonAvatarUrlBase newSignature == null"));
        }
    }

    void getPersonAvatarUploadUrl(TextErrorCallback callback) {
        api.getPersonAvatarUploadUrl( callback);
    }

    void fetchImage(long organizationId, ImageType cryptographicHash, String newSignature, PairCallback callback) {
        api.getCarImageUrl(cryptographicHash, organizationId, newSignature, callback);
    }

    /* Session control */

    void restoreSession(final StringResultCallback callback) {

        // Trades the stored refresh token for a new pair. On success the tokens are replaced, the
        // subclass is notified, the pair is persisted and the new access token is returned;
        // onError and onFailure are passed on separately.
        api.updateToken(tokens.getRefreshToken(), new TokensRetryCallback() {
            @Override
            public void onSuccess(Tokens result) {

                tokens = result;
                onProfileChanged();
                saveTokens();

                callback.onSuccess(result.getAccessToken());
            }

            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }

            @Override
            public void onFailure(APIError error) {
                callback.onFailure(error);
            }
        });
    }

    void uploadFile(String filename, File file, MessageCallback callback) {
        api.uploadBinaryContent(filename, file, callback);
    }

    void finishCardBinding(String appType, SubmitCallback callback) {
        api.finishCardBinding(appType, callback);
    }

    void getPhoneByDeviceId(String regionID, TimedTextCallback callback) {
        api.getPhoneByDeviceId(regionID, callback);
    }

    void setPasswordByDeviceId(LoginRequest locationData, ProgressLongCallback callback) {
        api.setPasswordByDeviceId(locationData, callback);
    }

    // Resolves the current city from the known location, the cached city or a fresh location lookup
    void resolveCity(final StepCallback callback, boolean inState) {

        // Reports onStart when the city's supported value is non-zero, onNext when a city is known
        // but unsupported, and onFinish when none is found. Without coordinates, a background
        // lookup runs when no homeCity is known or inState is true; otherwise the known homeCity
        // answers at once. Example: a homeCity with supported 0 and inState false gives an
        // immediate onNext.
        if (location != null) {
            findCity(location.getLatitude(), location.getLongitude(), new CityCallback() {
                @Override
                public void onSuccess(City result) {

                    if (result != null) {

                        homeCity = result;

                        if (persistCity) {
                            saveDefaultCity(homeCity);
                        }

                        if (result.getSupported() != 0) {

                            callback.onStart();
                            return;
                        }

                        callback.onNext();

                    } else {
                        callback.onFinish();
                    }
                }

                @Override
                public void onComplete() {
                    callback.onFinish();
                }
            });
        } else {

            if (homeCity == null || inState) {

                new LocationLookupTask(callback).execute();
            } else {

                if (homeCity.getSupported() != 0) {

                    callback.onStart();
                    return;
                }

                callback.onNext();
            }
        }
    }

    /**
     * pollingStarted is never cleared, not even by stopPolling, so only the first call schedules
     * polling and later calls just reload the profile.
     */
    void startSession(LoadCallback callback) {

        loadProfile(true, callback);

        if (!pollingStarted) {
            pollingStarted = true;
            startPolling();
        }
    }

    /**
     * Written to the shared file, not the per-person one, so the default city outlives logout; it
     * is skipped only when tokens is null.
     */
    void saveDefaultCity(City cityModel) {

        if (tokens != null) {

            SharedPreferences savedPrefs = context.getSharedPreferences("ESTAuthSavedData", 0);
            SharedPreferences.Editor prefsEditor = savedPrefs.edit();

            String jsonPersonInfo = new GsonBuilder().create().toJson(cityModel);
            prefsEditor.putString("defaultCity", jsonPersonInfo).commit();
        }
    }

    // Load defaultCity
    City loadDefaultCity2() {

        // A missing key reads as an empty string, and that or malformed JSON both give null.
        SharedPreferences savedPrefs = context.getSharedPreferences("ESTAuthSavedData", 0);
        String jsonDefaultCity = savedPrefs.getString("defaultCity", "");

        City cityModel = null;

        if (!jsonDefaultCity.equals("")) {
            try {
                cityModel = new GsonBuilder().create().fromJson(jsonDefaultCity, City.class);
            } catch (JsonSyntaxException ex) {
                System.out.println("loadDefaultCity() JsonSyntaxException");
            }
        }
        return cityModel;
    }

    /**
     * Interrupts a poll in progress; the thread pool itself keeps existing.
     */
    void stopPolling () {
        if (pollingTask != null)
            pollingTask.cancel(true);
    }

    /**
     * Any earlier job is cancelled first so only one schedule stays active, though each call makes
     * a new two-thread pool. The first poll fires 30 seconds after scheduling and then every 30
     * seconds, on a pool thread rather than the main thread.
     */
    private void startPolling () {

        // Останавливаем поток
        stopPolling ();

        // Создаём пул потоков
        scheduler = Executors.newScheduledThreadPool(2);

        // Этот поток будет опрашивать сервис
        final Runnable poll = new Runnable() {
            @Override
            public void run() {

                // A status above 1 comes from a profile load, never from logout; the empty
                // callbacks mean a poll only refreshes fields and status.
                if (status > 1) {

                    loadProfile(false, new LoadCallback() {
                        @Override
                        public void onError(APIError error) {
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });

                }
            }
        };

        // Ставим задачу в очередь с интервалом
        final int interval = 30;
        pollingTask = scheduler.scheduleAtFixedRate(poll, interval, interval, TimeUnit.SECONDS);
    }

    /**
     * Loads the person, falling back to the copy cached for the last profile when the server
     * fails, then derives a status. No phones gives 3 and onComplete; phones without a default
     * give 4 and onComplete. A default phone leads to the email check: a verified chosen email
     * gives 7, an unverified one 6, no chosen email 5, each reported with onCancel instead of
     * onComplete.
     */
    void loadProfile(final boolean createNew, final LoadCallback callback) {

        loadAccount(new AccountCallback() {
            @Override
            public void onError(APIError error) {

                // The cache lookup needs lastProfile; a cached person is marked so it is not saved
                // back, then takes the normal completion path.
                if (lastProfile != null) {
                    PersonInfo lastSavedPerson = loadPerson(lastProfile.getProfileId());

                    if (lastSavedPerson != null) {
                        person = lastSavedPerson;
                        savePersonEnabled = false;
                        onComplete();
                    } else {
                        callback.onError(error);
                    }
                } else {
                    callback.onError(error);
                }
            }

            @Override
            public void onComplete() {

                // person here is either the server result or the cached fallback; its id becomes
                // the persisted last profile id.
                lastProfileId = person.getPersonId();
                saveLastProfileId();

                if (savePersonEnabled) {
                    savePerson(person);
                } else {
                    savePersonEnabled = true;
                }

                // The refresh token is handed on only when tokens and its refresh token are both
                // present.
                if (tokens != null) {
                    if (tokens.getRefreshToken() != null)
                        accountSync.setRefreshToken(tokens.getRefreshToken());
                }

                // A null or empty phone list counts as no phones.
                List<PhoneInfo> phones = person.getPhones();
                if (phones != null && phones.size() > 0) {

                    selectedOrganization = null;
                    for (PhoneInfo phoneInfo : phones) {

                        if (phoneInfo.isDefault()) {
                            selectedOrganization = phoneInfo;
                            break;
                        }
                    }

                    if (selectedOrganization != null) {

                        onProfileChanged();

                        List<EmailInfo> paymentOptions = person.getEmails();
                        // With a null or empty email list the previous selection is neither
                        // cleared nor replaced, and it still decides the status below.
                        if (paymentOptions != null && paymentOptions.size() > 0) {

                            selectedPaymentOption = null;

                            for(EmailInfo paymentOption: paymentOptions) {
                                if (paymentOption.isDefault()) {
                                    selectedPaymentOption = paymentOption;
                                    break;
                                }
                            }

                            // Without a default entry the first one is taken
                            if (selectedPaymentOption == null) {
                                selectedPaymentOption = paymentOptions.get(0);
                            }
                        }

                        // Example: emails A (unverified, not default) and B (verified, default)
                        // select B and give status 7; with no default at all, A is taken and gives
                        // 6.
                        if (selectedPaymentOption != null) {

                            if (selectedPaymentOption.isVerified()) {
                                setStatus(7);
                            } else {
                                setStatus(6);
                            }
                        } else {
                            setStatus(5);
                        }
                        callback.onCancel();

                        return;
                    }


                    // Reached when phones exist but none is marked default.
                    onProfileChanged();
                    setStatus(4);
                    callback.onComplete();

                } else {

                    onProfileChanged();
                    setStatus(3);
                    callback.onComplete();
                }
            }


        });
    }

    /**
     * Fetches the person and, unless cards are already cached, the card list; a card failure is
     * swallowed, so the account callback reports success either way and only a person failure
     * reaches onError.
     */
    private void loadAccount(final AccountCallback callback) {

        api.getPerson(new RideDetailsCallback() {
            @Override
            public void onSuccess(PersonInfo result) {

                person = result;
                // Both checks are needed: the flag alone is also set by a load still running or
                // one that failed, and in those cases creditCards is still null.
                if (creditCards != null && creditCardsLoaded) {
                    callback.onComplete();
                } else {
                    loadCreditCards(new CardListCallback() {
                        @Override
                        public void onSuccess(ArrayList<CreditCard> models) {
                            callback.onComplete();
                        }

                        @Override
                        public void onError(APIError error) {
                            callback.onComplete();
                        }
                    });
                }
            }

            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }
        });
    }

    protected void findCity(Double aLatitude, Double aLongitude, CityCallback callback) {
        api.getNearestCity(aLatitude, aLongitude, callback);
    }

    /**
     * Replaces the tokens with an empty object and persists it, then looks for the stored profile
     * matching lastProfile or, without it, lastProfileId; the last match wins.
     */
    private void logout() {

        tokens = new Tokens();
        saveTokens();

        UserProfile profile = null;
        for (UserProfile savedProfile : profileStore.getProfiles2()) {
            UserProfile currentProfile = lastProfile;
            long profileId = currentProfile != null ? currentProfile.getProfileId() : lastProfileId;
            if (savedProfile.getProfileId() == profileId) {
                profile = savedProfile;
            }
        }

        // Without a matching stored profile no stored profile or person file is touched; only the
        // in-memory state below is reset.
        if (profile != null) {
            // The passenger role forgets the stored profiles, other roles keep the profile with empty tokens
            if (isPassenger) {
                lastProfileId = 0;
                profileStore.clearProfiles();
                clearTokens();
            } else {
                profile.setTokens(tokens);
                profileStore.persistProfiles();
            }
            // Removes the cached person and every cached taxi list for that id.
            clearPersonData(profile.getProfileId());
        }

        // In-memory state is reset regardless of the stored profiles, and the status listener
        // hears 0.
        person = null;
        selectedOrganization = null;
        selectedPaymentOption = null;
        homeCity = null;
        workCity = null;
        otherPhone = null;
        organizations = new ArrayList<>();
        creditCards = null;
        creditCardsLoaded = false;
        setStatus(0);
    }

    /**
     * Missing keys read as empty strings rather than null, so tokens is non-null after this; the
     * last profile id defaults to 0.
     */
    private void loadTokens() {

        SharedPreferences savedPrefs = context.getSharedPreferences("ESTAuthSavedData", 0);
        String accessToken = savedPrefs.getString("est_auth_access_token", "");
        String refreshToken = savedPrefs.getString("est_auth_refresh_token", "");

        tokens = new Tokens();
        tokens.setAccessToken(accessToken);
        tokens.setRefreshToken(refreshToken);

        lastProfileId = savedPrefs.getLong("est_auth_last_profile_id", 0L);
    }

    private void saveTokens() {

        if (tokens != null) {
            SharedPreferences.Editor prefsEditor = context.getSharedPreferences("ESTAuthSavedData", 0).edit();

            // Missing tokens are written only for the passenger role
            if (tokens.getAccessToken() != null || tokens.getAccessToken() == null && isPassenger) {
                prefsEditor.putString("est_auth_access_token", tokens.getAccessToken());
            }
            if (tokens.getRefreshToken() != null || tokens.getRefreshToken() == null && isPassenger) {
                prefsEditor.putString("est_auth_refresh_token", tokens.getRefreshToken());
            }

            // saveLastProfileId commits through its own editor on the same file before this editor
            // commits.
            saveLastProfileId();
            prefsEditor.commit();
        }
    }

    /**
     * Writes empty strings, the same values loadTokens returns for missing keys, and removes the
     * last profile id so it reads back as 0.
     */
    private void clearTokens() {

        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("ESTAuthSavedData", 0).edit();
        prefsEditor.putString("est_auth_access_token", "");
        prefsEditor.putString("est_auth_refresh_token", "");
        prefsEditor.remove("est_auth_last_profile_id");
        prefsEditor.commit();
    }

    /**
     * 0 is skipped, so a stored id is not overwritten with the no-profile value here.
     */
    private void saveLastProfileId() {

        if (lastProfileId != 0) {
            SharedPreferences savedPrefs = context.getSharedPreferences("ESTAuthSavedData", 0);
            SharedPreferences.Editor prefsEditor = savedPrefs.edit();
            prefsEditor.putLong("est_auth_last_profile_id", lastProfileId);
            prefsEditor.commit();
        }
    }

    /**
     * Runs the location provider off the main thread and resolves the city in onPostExecute on the
     * main thread, reporting through the same onStart, onNext and onFinish rules as resolveCity.
     */
    private class LocationLookupTask extends AsyncTask<Void, Void, LocationResult> {

        private StepCallback listener;

        LocationLookupTask(StepCallback listener) {
            this.listener = listener;
        }

        @Override
        protected LocationResult doInBackground(Void... params) {

            LocationProvider locationProvider = new LocationProvider(context);
            // Blocks this worker thread until locate returns, called with the arguments 15000 and
            // 3000.
            LocationResult locationResult = locationProvider.locate(15000, 3000);
            return locationResult;
        }

        @Override
        protected void onPostExecute(LocationResult locationResult) {
            super.onPostExecute(locationResult);

            if (locationResult.isFound()) {

                findCity(locationResult.getLatitude(), locationResult.getLongitude(), new CityCallback() {
                    @Override
                    public void onSuccess(City result) {

                        if (result != null) {

                            homeCity = result;

                            if (persistCity) {
                                saveDefaultCity(homeCity);
                            }

                            if (result.getSupported() != 0) {

                                listener.onStart();
                                return;
                            }

                            listener.onNext();
                        } else {
                            listener.onFinish();
                        }
                    }

                    @Override
                    public void onComplete() {
                        listener.onFinish();
                    }
                });
            } else {
                // Without a location fix the saved default city is used when persistCity is on; it
                // becomes homeCity but is not saved again.
                City defaultCity;

                defaultCity = loadDefaultCity2();
                if (persistCity && defaultCity != null) {

                    homeCity = defaultCity;

                    if (defaultCity.getSupported() != 0) {

                        listener.onStart();
                        return;
                    }

                    listener.onNext();

                } else {
                    listener.onFinish();
                }
            }
        }
    }

    /**
     * Each person id has a separate file, so several accounts on one device keep separate caches.
     */
    private void savePerson(PersonInfo localPerson) {

        if (localPerson != null) {

            SharedPreferences savedPrefs = context.getSharedPreferences("ESTAuthPersonData_" + localPerson.getPersonId(), 0);
            SharedPreferences.Editor prefsEditor = savedPrefs.edit();

            String jsonPersonInfo = new GsonBuilder().create().toJson(localPerson);
            prefsEditor.putString("est_auth_saved_person", jsonPersonInfo);
            prefsEditor.commit();
        }
    }

    /**
     * A missing entry or malformed JSON both give null.
     */
    private PersonInfo loadPerson(long profileIdToLoad) {

        SharedPreferences savedPrefs = context.getSharedPreferences("ESTAuthPersonData_" + profileIdToLoad, 0);

        String jsonPersonInfo = savedPrefs.getString("est_auth_saved_person", null);
        PersonInfo localPerson = null;

        if (jsonPersonInfo != null) {
            try {
                localPerson = new GsonBuilder().create().fromJson(jsonPersonInfo, PersonInfo.class);     // Get it from json to object
            } catch (JsonSyntaxException ex) {
                System.out.println("JsonSyntaxException");
            }
        }

        return localPerson;
    }

    /**
     * Example: person 34 and region 12 store the list under "est_auth_saved_taxi_services_12" in
     * "ESTAuthPersonData_34"; without a person nothing is saved.
     */
    private void saveTaxiServices(ArrayList<Taxi> taxiServices, long regionID) {

        if (person != null) {

            SharedPreferences savedPrefs = context.getSharedPreferences("ESTAuthPersonData_" + person.getPersonId(), 0);
            SharedPreferences.Editor prefsEditor = savedPrefs.edit();

            String jsonTaxiServices = new GsonBuilder().create().toJson(taxiServices);
            prefsEditor.putString("est_auth_saved_taxi_services_" + regionID, jsonTaxiServices);
            prefsEditor.commit();
        }
    }

    private ArrayList<Taxi> loadTaxiServices(long locationID) {

        ArrayList<Taxi> taxiServices = null;

        if (person != null) {

            SharedPreferences savedPrefs = context.getSharedPreferences("ESTAuthPersonData_" + person.getPersonId(), 0);
            String jsonTaxiServices = savedPrefs.getString("est_auth_saved_taxi_services_" + locationID, null);

            if (jsonTaxiServices != null) {
                try {
                    // The TypeToken keeps the element type so Gson builds Taxi objects rather than
                    // generic maps.
                    taxiServices = new GsonBuilder().create().fromJson(jsonTaxiServices, new TypeToken<ArrayList<Taxi>>() {}.getType());
                } catch (JsonSyntaxException ex) {
                    System.out.println("JsonSyntaxException");
                }
            }
        }
        return taxiServices;
    }

    /**
     * Clears the whole per-person file, including the cached person and every region's taxi list.
     */
    protected void clearPersonData(long personID) {

        SharedPreferences savedPrefs = context.getSharedPreferences("ESTAuthPersonData_" + personID, 0);
        SharedPreferences.Editor prefsEditor = savedPrefs.edit();
        prefsEditor.clear();
        prefsEditor.commit();
    }
}
