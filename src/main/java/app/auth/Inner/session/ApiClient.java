/*
 * Exposes the AuthClient interface by adapting the session, profile, card, image, country, city
 * and login operations inherited from CarDataCache to the caller-facing callback types. Most
 * request methods follow one pattern: call activate(), start the inherited operation with an
 * internal callback, and in every branch of that callback call deactivate() before forwarding to
 * the caller's callback, often under another name, such as onComplete becoming onStart and
 * onCancel becoming onFinish. Getters read inherited state such as tokens, person, status, cities
 * and organizations without any request. Several methods skip the activate/deactivate pair and
 * forward directly.
 */
package app.auth.Inner.session;

import android.content.Context;
import android.location.Location;

import app.auth.AuthClient;
import app.auth.Environment;
import app.auth.ImageType;
import app.auth.Inner.callbacks.CompletionCallback;
import app.auth.Inner.callbacks.ConfirmCallback;
import app.auth.Inner.callbacks.CountryCodeCallback;
import app.auth.Inner.callbacks.CountryTextCallback;
import app.auth.Inner.callbacks.FormUrlCallback;
import app.auth.Inner.callbacks.ItemCallback;
import app.auth.Inner.callbacks.LoadCallback;
import app.auth.Inner.callbacks.LoginCallback;
import app.auth.Inner.callbacks.MessageErrorCallback;
import app.auth.Inner.callbacks.PairCallback;
import app.auth.Inner.callbacks.PaymentCallback;
import app.auth.Inner.callbacks.PersonFindCallback;
import app.auth.Inner.callbacks.ProgressCallback;
import app.auth.Inner.callbacks.ReloadCallback;
import app.auth.Inner.callbacks.RetryCallback;
import app.auth.Inner.callbacks.SimpleCallback;
import app.auth.Inner.callbacks.StringResultCallback;
import app.auth.Inner.callbacks.SubmitCallback;
import app.auth.Inner.callbacks.TextCallback;
import app.auth.Inner.listeners.CheckoutCallback;
import app.auth.Inner.listeners.SyncCallback;
import app.auth.Inner.handlers.CountryTaxiErrorCallback;
import app.auth.Inner.handlers.ExtendedListCallback;
import app.auth.Inner.handlers.FullListCallback;
import app.auth.Inner.handlers.TaxiOnlyCallback;
import app.auth.Inner.wrappers.FormUrlPayload;
import app.auth.Inner.model.APIError;
import app.auth.Inner.model.CountryOraInfo;
import app.auth.Inner.model.PhoneInfo;
import app.auth.Responses.City;
import app.auth.Responses.Country;
import app.auth.Responses.CreditCard;
import app.auth.Responses.ImageInfo;
import app.auth.Responses.Organization;
import app.auth.Responses.PersonFind;
import app.auth.Responses.PersonInfo;
import app.auth.Responses.Taxi;
import est.auth.callback.ActionErrorCallback;
import est.auth.callback.ActionStepErrorCallback;
import est.auth.callback.CityListCallback;
import est.auth.callback.CountryErrorCallback;
import est.auth.callback.CountryListCallback;
import est.auth.callback.CountrySelectCallback;
import est.auth.callback.CountryTaxiCallback;
import est.auth.callback.CountryTaxiFinishCallback;
import est.auth.callback.CountryTaxiFullCallback;
import est.auth.callback.CountryTaxiListener;
import est.auth.callback.CardListCallback;
import est.auth.callback.EmptyCallback;
import est.auth.callback.ErrorLoadCallback;
import est.auth.callback.ErrorMessageCallback;
import est.auth.callback.ErrorMessageListener;
import est.auth.callback.ErrorTextStepCallback;
import est.auth.callback.FetchErrorCallback;
import est.auth.callback.IndexCallback;
import est.auth.callback.LoadErrorCallback;
import est.auth.callback.LoadErrorHandler;
import est.auth.callback.ModelCallback;
import est.auth.callback.MultiStepErrorCallback;
import est.auth.callback.PairErrorCallback;
import est.auth.callback.ProgressErrorCallback;
import est.auth.callback.RetryErrorCallback;
import est.auth.callback.SaveErrorCallback;
import est.auth.callback.SimpleErrorCallback;
import est.auth.callback.StartErrorCallback;
import est.auth.callback.StartErrorFinishCallback;
import est.auth.callback.StartErrorListener;
import est.auth.callback.StartFinishCallback;
import est.auth.callback.SubmitErrorCallback;
import est.auth.callback.TaxiListCallback;
import est.auth.callback.TextStepCallback;
import est.auth.request.LanguageRequest;
import est.auth.request.LoginRequest;
import est.auth.request.PhoneCountryRequest;
import est.auth.request.PhoneLanguageCountryRequest;
import est.auth.request.RefreshTokenRequest;
import est.auth.request.RegisterRequest;
import est.auth.request.ResetPasswordRequest;
import est.auth.request.SignUpRequest;
import est.auth.request.VerifyCodeRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields of its own; every field read or written here, such as person, status,
 * homeCity, workCity and accountSync, comes from the superclass.
 */
public class ApiClient extends CarDataCache implements AuthClient {
    /**
     * Passes all five settings straight to CarDataCache and does no setup of its own, so how the
     * context, environment and flags are used is decided entirely by the superclass.
     */
    public ApiClient(Context c, Environment e, boolean isClientApp, boolean debugLogging, boolean includeUnsupportedCities) {
        super(c, e, isClientApp, debugLogging, includeUnsupportedCities);
    }

    /**
     * Stores the value in the inherited savedName field only; nothing is sent or persisted by this
     * method.
     */
    @Override
    public void setAppAcronym(String token) {
        this.savedName = token;
    }

    /**
     * Hands the token to accountSync; no field of this class changes.
     */
    @Override
    public void setPushToken(String token) {
        accountSync.setPushToken(token);
    }

    /**
     * Replaces any previous lifecycle listener; passing null clears it.
     */
    @Override
    public void setProgressListener(StartFinishCallback listener) {
        this.lifecycleListener = listener;
    }

    /**
     * Replaces any previous status listener; passing null clears it.
     */
    @Override
    public void setStatusListener(IndexCallback listener) {
        this.statusListener = listener;
    }

    /**
     * The same listener is kept in the requestQueue field and also given to accountSync, so both
     * hold a reference to it.
     */
    @Override
    public void setPushTokenListener(EmptyCallback listener) {
        this.requestQueue = listener;
        accountSync.setTokenListener(listener);
    }

    /**
     * True only when a refresh token exists and is non-empty; the access token is not checked, so
     * a session with a null access token but a valid refresh token still counts as authorized.
     */
    @Override
    public boolean isAuthorized() {
        if (getTokens() != null && getTokens().getRefreshToken() != null && !getTokens().getRefreshToken().equals(""))
            return true;
        return false;
    }

    /**
     * Returns null when either the token holder or its access token is missing, so callers get
     * null instead of an exception before login.
     */
    @Override
    public String getAccessToken() {
        if (getTokens() != null && getTokens().getAccessToken() != null)
            return getTokens().getAccessToken();
        return null;
    }

    /**
     * Returns the raw status value; clearLogin sets it to 1, and reloadPerson restarts the session
     * only for values above 1.
     */
    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Keeps the number in phoneNumber and resets the status to 1 through setStatus rather than
     * assigning the field directly.
     */
    @Override
    public void clearLogin(String number) {
        phoneNumber = number;
        setStatus(1);
    }

    /**
     * Returns 0 when no person is loaded, so callers cannot tell that case apart from a person
     * whose id is 0.
     */
    @Override
    public long getPersonId() {
        if (person != null)
            return person.getPersonId();
        return 0;
    }

    /**
     * Reads the phone of selectedOrganization, not of the person; returns null before an
     * organization is selected, and otherwise passes the number through formatPhoneWithCountry
     * only when hasCountryCode is true.
     */
    @Override
    public String getDefaultPhone(boolean hasCountryCode) {
        if (selectedOrganization == null)
            return null;

        return hasCountryCode ? formatPhoneWithCountry(selectedOrganization.getPhoneNumber()) : selectedOrganization.getPhoneNumber();
    }

    /**
     * findPhoneWithCountryCode is called once in either branch, and its result is passed through
     * formatPhoneWithCountry only when hasCountryCode is true.
     */
    @Override
    public String getPhone(boolean hasCountryCode) {
        return hasCountryCode ? formatPhoneWithCountry(findPhoneWithCountryCode()) : findPhoneWithCountryCode();
    }

    /**
     * Scans every phone of the loaded person and returns true if one has a number equal to the
     * argument and is marked verified; returns false when no person or no phones are loaded. The
     * loop keeps running after a match, so the result does not depend on order.
     */
    @Override
    public boolean isPhoneVerified(String email) {
        boolean emailSet = false;
        if (person != null && person.getPhones() != null && person.getPhones().size() > 0) {
            for (PhoneInfo pi : person.getPhones()) {
                if (pi.getPhoneNumber().equals(email) && pi.isVerified()) {
                    emailSet = true;
                }
            }
        }
        return emailSet;
    }

    /**
     * Same scan as isPhoneVerified without the verified check, so an unverified number also counts
     * as present.
     */
    @Override
    public boolean hasPhone(String phone) {
        boolean phoneSet = false;
        if (person != null && person.getPhones() != null && person.getPhones().size() > 0) {
            for (PhoneInfo pi : person.getPhones()) {
                if (pi.getPhoneNumber().equals(phone)) {
                    phoneSet = true;
                }
            }
        }
        return phoneSet;
    }

    /**
     * Only when status is above 1 is startSession called; both its completion and its cancellation
     * are reported as onStart, errors as onError. At status 0 or 1, for example right after
     * clearLogin, onFinish is called at once and no request is made.
     */
    @Override
    public void reloadPerson(LoadErrorCallback callback) {
        if (status > 1) {
            startSession(new LoadCallback() {
                @Override
                public void onError(APIError error) {
                    callback.onError(error);
                }

                @Override
                public void onComplete() {
                    callback.onStart();
                }

                @Override
                public void onCancel() {
                    callback.onStart();
                }
            });
        } else {
            callback.onFinish();
        }
    }

    /**
     * Unlike isAuthorized, returns an empty refresh token as it is instead of treating it as
     * missing.
     */
    @Override
    public String getRefreshToken() {
        if (getTokens() != null)
            return getTokens().getRefreshToken();
        return null;
    }

    /**
     * Joins first name, a space and last name; the last name is used only when a first name
     * exists. For example Ann and Lee give "Ann Lee", Ann with no last name gives "Ann", and a
     * null first name gives an empty string even if a last name is set.
     */
    @Override
    public String getFullName() {
        String name = "";
        if (person != null && person.getFirstName() != null) {
            name += person.getFirstName();
            if (person.getLastName() != null) {
                name += " " + person.getLastName();
            }
        }
        return name;
    }

    /**
     * Returns the first entry of organizations, or null when the list is empty; organizations must
     * be non-null, as isEmpty is called on it directly.
     */
    @Override
    public Organization getOrganization() {
        return organizations.isEmpty() ? null : organizations.get(0);
    }

    /**
     * The address comes from selectedPaymentOption, not from the person, and is null when no
     * payment option is selected or it holds no email.
     */
    @Override
    public String getEmail() {
        if (selectedPaymentOption != null && selectedPaymentOption.getEmail() != null)
            return selectedPaymentOption.getEmail();
        return null;
    }

    /**
     * Returns homeCity, the field that setCity writes.
     */
    @Override
    public City getCurrentCity() {
        return homeCity;
    }

    /**
     * Returns workCity, a separate field that setCity does not change.
     */
    @Override
    public City getSelectedCity() {
        return workCity;
    }

    /**
     * homeCity is always updated in memory; it is written through saveDefaultCity only when
     * persistCity is true.
     */
    @Override
    public void setCity(City city) {
        homeCity = city;
        if (persistCity) {
            saveDefaultCity(homeCity);
        }
    }

    /**
     * Delegates to buildProfileRequest; no field is read here directly.
     */
    @Override
    public PersonInfo getPersonInfo() {
        return buildProfileRequest();
    }

    /**
     * Adapter that calls the restoreSession overload taking a StringResultCallback and forwards
     * the access code, errors and failures unchanged; no activate/deactivate pair wraps this call.
     */
    @Override
    public void restoreSession(ErrorTextStepCallback callback) {
        restoreSession(new StringResultCallback() {
            @Override
            public void onSuccess(String accessCode) {
                callback.onSuccess(accessCode);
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

    /**
     * activate() runs before the findPerson overload that takes the inner PersonFindCallback, and
     * each of its three outcomes calls deactivate() before forwarding, with onSuccess passed on as
     * onPersonFound.
     */
    @Override
    public void findPerson(String refreshToken, boolean pushEnabled, est.auth.callback.PersonFindCallback callback) {
        activate();
        findPerson(refreshToken, pushEnabled, new PersonFindCallback() {
            @Override
            public void onSuccess(PersonFind tripInfo) {
                deactivate();
                callback.onPersonFound(tripInfo);
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                callback.onError(error);
            }

            @Override
            public void onFailure(APIError error) {
                deactivate();
                callback.onFailure(error);
            }
        });
    }

    /**
     * With no stored refresh token this returns at once and the callback is never invoked.
     * Otherwise polling is stopped before the server logout, the refresh token is sent in a
     * RefreshTokenRequest, and completion is forwarded as onStart.
     */
    @Override
    public void logout(boolean pushEnabled, ErrorLoadCallback callback) {
        if (getTokens() == null || getTokens().getRefreshToken() == null)
            return;

        activate();
        stopPolling();

        RefreshTokenRequest request = new RefreshTokenRequest();
        request.setRefreshToken(getTokens().getRefreshToken());

        logoutOnServer(pushEnabled, request, new LoginCallback() {
            @Override
            public void onComplete() {
                deactivate();
                callback.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                callback.onError(error);
            }
        });
    }

    /**
     * Forwards the card list unchanged to onCards without an activate/deactivate pair; the fully
     * qualified inner CardListCallback keeps it apart from the imported est.auth type of the same
     * simple name.
     */
    @Override
    public void fetchCreditCards(CardListCallback callback) {
        loadCreditCards(new app.auth.Inner.callbacks.CardListCallback() {
            @Override
            public void onSuccess(ArrayList<CreditCard> cardList) {
                callback.onCards(cardList);
            }

            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Only the form URL from the payload returned by bindCard is passed to the caller; the rest of
     * the payload is dropped.
     */
    @Override
    public void bindCreditCard(ErrorMessageCallback callback) {
        activate();
        bindCard(new FormUrlCallback() {
            @Override
            public void onSuccess(FormUrlPayload payload) {
                deactivate();
                callback.onSuccess(payload.getFormUrl());
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                callback.onError(error);
            }
        });
    }

    /**
     * driverId is passed unchanged to setDefaultCard; completion is reported as onStart and errors
     * as onError, both after deactivate().
     */
    @Override
    public void setDefaultCreditCard(long driverId, final StartErrorListener listener) {
        activate();
        setDefaultCard(driverId, new ReloadCallback() {
            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }
        });
    }

    /**
     * Completion of removeCreditCard is reported as onStart and errors as onError, both after
     * deactivate().
     */
    @Override
    public void deleteCreditCard(long cardId, ProgressErrorCallback callback) {
        activate();
        removeCreditCard(cardId, new ProgressCallback() {
            @Override
            public void onComplete() {
                deactivate();
                callback.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                callback.onError(error);
            }
        });
    }

    /**
     * Avatar images go through fetchAvatar, while the four car photo types share fetchImage with
     * the imageType passed along; both report a key/value pair through onPairResult. An ImageType
     * that matches none of these cases starts no request and the listener is never called. No
     * activate/deactivate pair is used.
     */
    @Override
    public void getImageUrl(final ImageType imageType, long carId, final String type, final PairErrorCallback listener) {
        switch (imageType) {
            case Avatar:
                fetchAvatar(carId, type, new PairCallback() {
                    @Override
                    public void onSuccess(String key, String value) {
                        listener.onPairResult(key, value);
                    }

                    @Override
                    public void onError(APIError error) {
                        listener.onError(error);
                    }
                });
                break;
            case CarFrontLeft:
            case CarBackRight:
            case CarFrontSeat:
            case CarBackSeat:
                fetchImage(carId, imageType, type, new PairCallback() {
                    @Override
                    public void onSuccess(String key, String value) {
                        listener.onPairResult(key, value);
                    }

                    @Override
                    public void onError(APIError error) {
                        listener.onError(error);
                    }
                });
                break;
        }
    }

    /**
     * The upload always uses ImageType.Avatar; onComplete maps to onStart, onSuccess passes the
     * url through, and onCancel maps to onFinish.
     */
    @Override
    public void uploadFile(Long carId, final File file, final TextStepCallback listener) {
        uploadPicture(ImageType.Avatar, file, new TextCallback() {
            @Override
            public void onComplete() {
                listener.onStart();
            }

            @Override
            public void onSuccess(String url) {
                listener.onSuccess(url);
            }

            @Override
            public void onCancel() {
                listener.onFinish();
            }
        });
    }

    /**
     * Returns null when no person is loaded.
     */
    @Override
    public String getProfilePictureTag() {
        if (person != null) {
            return person.getProfilePictureTag();
        }
        return null;
    }

    /**
     * Looks up the avatar for the current person id through getImage; returns null when no person
     * is loaded.
     */
    @Override
    public ImageInfo getAvatarImage() {
        if (person != null)
            return getImage(ImageType.Avatar, person.getPersonId());

        return null;
    }

    /**
     * Builds a new ImageInfo on each call from the key produced by imageKey and the stored
     * signature from getImageSignature for the same type and id; no request is made.
     */
    @Override
    public ImageInfo getImage(ImageType imageType, long id) {
        String fileName = imageKey(imageType, id);
        String url = getImageSignature(imageType, id);
        return new ImageInfo(id, imageType, fileName, url);
    }

    /**
     * Delegates to saveImageSignature with the same arguments.
     */
    @Override
    public void setImageSignature(ImageInfo ii, String url) {
        saveImageSignature(ii, url);
    }

    /**
     * Passes false as the second argument of loadCountries and wraps the call in
     * activate/deactivate; onComplete is forwarded as onInit.
     */
    @Override
    public void fetchCountries(final CountryListCallback listener) {
        activate();
        loadCountries(new app.auth.Inner.callbacks.CountryListCallback() {
            @Override
            public void onSuccess(ArrayList<Country> countries) {
                deactivate();
                listener.onCountries(countries);
            }

            @Override
            public void onComplete() {
                deactivate();
                listener.onInit();
            }
        }, false);
    }

    /**
     * Same forwarding as fetchCountries, but passes true to loadCountries and makes no
     * activate/deactivate calls.
     */
    @Override
    public void fetchCountriesCached(final CountryListCallback listener) {
        loadCountries(new app.auth.Inner.callbacks.CountryListCallback() {
            @Override
            public void onSuccess(ArrayList<Country> countries) {
                listener.onCountries(countries);
            }

            @Override
            public void onComplete() {
                listener.onInit();
            }
        }, true);
    }

    /**
     * When useDefaultCity is false, the returned list is filtered to cities whose getSupported()
     * is non-zero; for example supported values 1, 0, 2 keep the first and third city. When it is
     * true the list passes through unchanged. onComplete is forwarded as onReset.
     */
    @Override
    public void fetchCities(final long countryId, final CityListCallback listener) {
        activate();
        loadCities(countryId, new app.auth.Inner.callbacks.CityListCallback() {
            @Override
            public void onSuccess(ArrayList<City> cities) {
                if (!useDefaultCity) {
                    ArrayList<City> cityArrayList = new ArrayList<>();
                    for (City city : cities) {
                        if (city.getSupported() != 0) {
                            cityArrayList.add(city);
                        }
                    }
                    // Reassigning the parameter lets the single onCities call below serve both the
                    // filtered and the unfiltered case.
                    cities = cityArrayList;
                }
                deactivate();
                listener.onCities(cities);
            }

            @Override
            public void onComplete() {
                deactivate();
                listener.onReset();
            }
        });
    }

    /**
     * The inner CheckoutCallback has five outcomes, each forwarded after deactivate(): onComplete
     * as onStart, onCancel as onFinish, and onError, onFailure and onTimeout unchanged. request
     * and title reach signUpWithCode as given.
     */
    @Override
    public void registerUser(final SignUpRequest request, final String title, final MultiStepErrorCallback listener) {
        activate();
        signUpWithCode(request, title, new CheckoutCallback() {
            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onCancel() {
                deactivate();
                listener.onFinish();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }

            @Override
            public void onFailure(APIError error) {
                deactivate();
                listener.onFailure(error);
            }

            @Override
            public void onTimeout(APIError error) {
                deactivate();
                listener.onTimeout(error);
            }

        });
    }

    /**
     * addPhoneAndReload reports completion, forwarded as onStart, or an error, forwarded as
     * onError.
     */
    @Override
    public void addPhone(PhoneLanguageCountryRequest request, final FetchErrorCallback listener) {
        activate();
        addPhoneAndReload(request, new app.auth.Inner.callbacks.ProfileCallback() {
            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }
        });
    }

    /**
     * The string goes unchanged to addEmailAndReload; completion maps to onStart.
     */
    @Override
    public void addEmail(String s, final LoadErrorHandler listener) {
        activate();
        addEmailAndReload(s, new ConfirmCallback() {
            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }
        });
    }

    /**
     * The string goes unchanged to deleteEmailAndReload; completion maps to onStart.
     */
    @Override
    public void deleteEmail(String s, final RetryErrorCallback listener) {
        activate();
        deleteEmailAndReload(s, new app.auth.Inner.callbacks.CancelCallback() {
            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }
        });
    }

    /**
     * requestSms has three outcomes: completion as onStart, with errors and failures passed
     * through separately, each after deactivate().
     */
    @Override
    public void requestSmsConfirmation(LanguageRequest request, final ActionErrorCallback listener) {
        activate();
        requestSms(request, new CompletionCallback() {
            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }

            @Override
            public void onFailure(APIError error) {
                deactivate();
                listener.onFailure(error);
            }
        });
    }

    /**
     * The inner call passes a MessageErrorCallback, whose onSuccess message is handed to the
     * caller unchanged.
     */
    @Override
    public void requestCallConfirmation(PhoneCountryRequest request, final ErrorMessageListener listener) {
        activate();
        requestCallConfirmation(request, new MessageErrorCallback() {
            @Override
            public void onSuccess(String message) {
                deactivate();
                listener.onSuccess(message);
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }
        });
    }

    /**
     * Three outcomes from the RetryCallback: completion as onStart, errors and failures passed
     * through, each after deactivate().
     */
    @Override
    public void sendPasswordRecoveryMail(String s, final ActionStepErrorCallback listener) {
        activate();
        sendPasswordRecoveryMail(s, new RetryCallback() {
            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }

            @Override
            public void onFailure(APIError error) {
                deactivate();
                listener.onFailure(error);
            }
        });
    }

    /**
     * Same mapping as sendPasswordRecoveryMail, delegating to the SMS variant with the string
     * unchanged.
     */
    @Override
    public void sendPasswordRecoverySms(String s, final ActionStepErrorCallback listener) {
        activate();
        sendPasswordRecoverySms(s, new RetryCallback() {

            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }

            @Override
            public void onFailure(APIError error) {
                deactivate();
                listener.onFailure(error);
            }
        });
    }

    /**
     * Delegates to recoverPasswordBySms; completion is reported as onStart and errors as onError.
     */
    @Override
    public void recoverPassword(ResetPasswordRequest request, final SubmitErrorCallback listener) {
        activate();
        recoverPasswordBySms(request, new PaymentCallback() {
            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }
        });
    }

    /**
     * s1 and s2 are passed in the same order to recoverPasswordCheckCode; its onSuccess is
     * reported as onStart.
     */
    @Override
    public void checkRecoveryCode(String s1, String s2, final SaveErrorCallback listener) {
        activate();
        recoverPasswordCheckCode(s1, s2, new app.auth.Inner.callbacks.ActionCallback() {
            @Override
            public void onSuccess() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }
        });
    }

    /**
     * Uses the loaded person's login as the address. With no person loaded the listener receives
     * an APIError synchronously and no request is made; there is no activate/deactivate pair
     * either way.
     */
    @Override
    public void sendConfirmationMail(final StartErrorCallback listener) {
        if (person != null) {
            sendConfirmationMail(person.getLogin(), new SimpleCallback() {
                @Override
                public void onComplete() {
                    listener.onStart();
                }

                @Override
                public void onError(APIError error) {
                    listener.onError(error);
                }
            });
        } else {
            listener.onError(new APIError("sendConfirmationMail person == null"));
        }
    }

    /**
     * Four outcomes: errors and failures pass through, completion maps to onStart and cancellation
     * to onFinish, each after deactivate().
     */
    @Override
    public void updatePersonInfo(PersonInfo request, final StartErrorFinishCallback listener) {
        activate();
        savePersonInfo(request, new SyncCallback() {
            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }

            @Override
            public void onFailure(APIError error) {
                deactivate();
                listener.onFailure(error);
            }

            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onCancel() {
                deactivate();
                listener.onFinish();
            }
        });
    }

    /**
     * The string is passed unchanged to the finishCardBinding overload taking a SubmitCallback;
     * completion is reported as onStart.
     */
    @Override
    public void finishCardBinding(String s, final SimpleErrorCallback listener) {
        activate();
        finishCardBinding(s, new SubmitCallback() {

            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }
        });
    }

    /**
     * The same stopPolling call that logout makes before contacting the server.
     */
    @Override
    public void stopProfilePolling() {
        stopPolling();
    }

    /**
     * verifyCode can report several outcomes. The two onSuccess overloads are told apart by
     * parameter type: an ArrayList<Country> goes to onCountries and a List<Taxi> to onTaxis.
     * onFinish maps to onDone, onComplete to onStart and onCancel to onFinish. Every branch calls
     * deactivate(), so if more than one fires for one request, deactivate() runs more than once.
     */
    @Override
    public void confirmPhone(VerifyCodeRequest request, final CountryTaxiListener listener) {
        activate();
        verifyCode(request, new app.auth.Inner.handlers.CountryTaxiFullCallback() {
            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }

            @Override
            public void onFailure(APIError error) {
                deactivate();
                listener.onFailure(error);
            }

            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onCancel() {
                deactivate();
                listener.onFinish();
            }

            @Override
            public void onSuccess(final ArrayList<Country> countries) {
                deactivate();
                listener.onCountries(countries);
            }

            @Override
            public void onFinish() {
                deactivate();
                listener.onDone();
            }

            @Override
            public void onSuccess(final List<Taxi> taxis) {
                deactivate();
                listener.onTaxis(taxis);
            }
        });
    }

    /**
     * Only stores the location; nothing is sent by this method.
     */
    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * The city goes to selectWorkCity and homeCity is not touched. Taxis are forwarded to onTaxis,
     * completion as onStart and cancellation as onFinish.
     */
    @Override
    public void selectCity(City city, final TaxiListCallback listener) {
        activate();
        selectWorkCity(city, new TaxiOnlyCallback() {
            @Override
            public void onSuccess(List<Taxi> taxis) {
                deactivate();
                listener.onTaxis(taxis);
            }

            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onCancel() {
                deactivate();
                listener.onFinish();
            }
        });
    }

    /**
     * phone is passed to resolvePhoneAndCountry; on success a string and a Country are delivered
     * together to onSelectionChanged, and errors and failures are passed through.
     */
    @Override
    public void getPhoneAndCountryByDeviceId(String phone, final CountryErrorCallback listener) {
        activate();
        resolvePhoneAndCountry(phone, new CountryTextCallback() {
            @Override
            public void onSuccess(String e, Country c) {
                deactivate();
                listener.onSelectionChanged(e, c);
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }

            @Override
            public void onFailure(APIError error) {
                deactivate();
                listener.onFailure(error);
            }
        });
    }

    /**
     * Delegates to login with an ExtendedListCallback; the mapping matches confirmPhone, with
     * onTimeout added and forwarded unchanged.
     */
    @Override
    public void setPasswordByDeviceId(LoginRequest request, final CountryTaxiCallback listener) {
        activate();
        login(request, new ExtendedListCallback() {
            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }

            @Override
            public void onFailure(APIError error) {
                deactivate();
                listener.onFailure(error);
            }

            @Override
            public void onTimeout(APIError error) {
                deactivate();
                listener.onTimeout(error);
            }

            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onCancel() {
                deactivate();
                listener.onFinish();
            }

            @Override
            public void onSuccess(final ArrayList<Country> countries) {
                deactivate();
                listener.onCountries(countries);
            }

            @Override
            public void onFinish() {
                deactivate();
                listener.onDone();
            }

            @Override
            public void onSuccess(final List<Taxi> taxis) {
                deactivate();
                listener.onTaxis(taxis);
            }
        });
    }

    /**
     * Delegates to loginAndLoadTaxis; same mapping as confirmPhone, with countries and taxis
     * delivered through the two onSuccess overloads.
     */
    @Override
    public void loginUser(RegisterRequest request, final CountryTaxiFullCallback listener) {
        activate();
        loginAndLoadTaxis(request, new FullListCallback() {
            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }

            @Override
            public void onSuccess(ArrayList<Country> countries) {
                deactivate();
                listener.onCountries(countries);
            }

            @Override
            public void onSuccess(List<Taxi> taxis) {
                deactivate();
                listener.onTaxis(taxis);
            }

            @Override
            public void onCancel() {
                deactivate();
                listener.onFinish();
            }

            @Override
            public void onFailure(APIError error) {
                deactivate();
                listener.onFailure(error);
            }

            @Override
            public void onFinish() {
                deactivate();
                listener.onDone();
            }
        });
    }

    /**
     * loadTaxiOrCountries may deliver either countries or taxis, and each is forwarded to its own
     * caller method after deactivate(); onFinish maps to onDone.
     */
    @Override
    public void fetchTaxisOrCountries(final CountryTaxiFinishCallback listener) {
        activate();
        loadTaxiOrCountries(new CountryTaxiErrorCallback() {
            @Override
            public void onError(APIError error) {
                deactivate();
                listener.onError(error);
            }

            @Override
            public void onComplete() {
                deactivate();
                listener.onStart();
            }

            @Override
            public void onCancel() {
                deactivate();
                listener.onFinish();
            }

            @Override
            public void onSuccess(ArrayList<Country> countries) {
                deactivate();
                listener.onCountries(countries);
            }

            @Override
            public void onFinish() {
                deactivate();
                listener.onDone();
            }

            @Override
            public void onSuccess(List<Taxi> taxis) {
                deactivate();
                listener.onTaxis(taxis);
            }
        });
    }

    /**
     * Same forwarding as fetchTaxisOrCountries, but with no activate/deactivate calls.
     */
    @Override
    public void fetchTaxisOrCountriesQuietly(final CountryTaxiFinishCallback listener) {
        loadTaxiOrCountries(new CountryTaxiErrorCallback() {
            @Override
            public void onError(APIError error) {
                listener.onError(error);
            }

            @Override
            public void onComplete() {
                listener.onStart();
            }

            @Override
            public void onCancel() {
                listener.onFinish();
            }

            @Override
            public void onSuccess(ArrayList<Country> countries) {
                listener.onCountries(countries);
            }

            @Override
            public void onFinish() {
                listener.onDone();
            }

            @Override
            public void onSuccess(List<Taxi> taxis) {
                listener.onTaxis(taxis);
            }
        });
    }

    /**
     * name is passed to getRegion; the resulting CountryOraInfo goes to onModelLoaded and
     * onComplete to onStart, with no activate/deactivate pair.
     */
    @Override
    public void getCountryByCoordinates(String name, final ModelCallback listener) {
        getRegion(name, new ItemCallback() {
            @Override
            public void onSuccess(CountryOraInfo taxi) {
                listener.onModelLoaded(taxi);
            }

            @Override
            public void onComplete() {
                listener.onStart();
            }
        });
    }

    /**
     * detectCountry's Country and selected value go together to onCountrySelected, and onComplete
     * to onStart; no activate/deactivate pair.
     */
    @Override
    public void getPhoneCountry(final CountrySelectCallback listener) {
        detectCountry(new CountryCodeCallback() {
            @Override
            public void onSuccess(Country country, String selectedValue) {
                listener.onCountrySelected(country, selectedValue);
            }

            @Override
            public void onComplete() {
                listener.onStart();
            }
        });
    }

}
