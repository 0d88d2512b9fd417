/*
 * Declares the contract an Android app uses for sign-up, login, profile, payment card, country,
 * city and image operations. Getters answer at once from state the implementation holds. Each
 * operation that takes a callback returns void and reports its outcome only through that callback.
 * Setters pass in outside inputs such as the push token, location and chosen city.
 * AuthClientFactory supplies an ApiClient as the implementation.
 */
package app.auth;

import android.location.Location;

import app.auth.Responses.City;
import app.auth.Responses.ImageInfo;
import app.auth.Responses.Organization;
import app.auth.Responses.PersonInfo;
import est.auth.callback.ActionErrorCallback;
import est.auth.callback.ActionStepErrorCallback;
import est.auth.callback.CardListCallback;
import est.auth.callback.CityListCallback;
import est.auth.callback.CountryErrorCallback;
import est.auth.callback.CountryListCallback;
import est.auth.callback.CountrySelectCallback;
import est.auth.callback.CountryTaxiCallback;
import est.auth.callback.CountryTaxiFinishCallback;
import est.auth.callback.CountryTaxiFullCallback;
import est.auth.callback.CountryTaxiListener;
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
import est.auth.callback.PersonFindCallback;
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
import est.auth.request.RegisterRequest;
import est.auth.request.ResetPasswordRequest;
import est.auth.request.SignUpRequest;
import est.auth.request.VerifyCodeRequest;

import java.io.File;

/**
 * Callers cannot get a result from a void method's return, so any follow-up step belongs inside
 * the callback passed last.
 */
public interface AuthClient {

    /**
     * This check takes no arguments, so its answer depends only on session state held at call
     * time.
     */
    boolean isAuthorized();

    /**
     * The boolean is the only input, so the same client can return different strings for the two
     * flag values.
     */
    String getDefaultPhone(boolean useBearer);

    /**
     * One IndexCallback is set through a setter, while getStatus reads the int on demand without
     * waiting for a callback.
     */
    void setStatusListener(IndexCallback callback);
    int getStatus();
    /**
     * This takes no callback, so the caller gets no signal when stopping has finished.
     */
    void stopProfilePolling();

    /**
     * Person id, city and person info are read synchronously, so code that cannot wait on a
     * callback can still use them.
     */
    long getPersonId();
    City getSelectedCity();
    PersonInfo getPersonInfo();


    /**
     * Sign-up, login and phone confirmation each take an est.auth.request object and a different
     * callback type, so switching flows also means switching callback implementations.
     */
    void registerUser(SignUpRequest userData, String parameter, MultiStepErrorCallback callback);
    void loginUser(RegisterRequest request, CountryTaxiFullCallback callback);
    void confirmPhone(VerifyCodeRequest request, CountryTaxiListener callback);
    void requestSmsConfirmation(LanguageRequest request, ActionErrorCallback callback);
    void updatePersonInfo(PersonInfo personInfo, StartErrorFinishCallback callback);
    void addPhone(PhoneLanguageCountryRequest request, FetchErrorCallback callback);

    /**
     * The result of deletion reaches the caller only through ProgressErrorCallback.
     */
    void deleteCreditCard(long personID, ProgressErrorCallback callback);
    void requestCallConfirmation(PhoneCountryRequest request, ErrorMessageListener callback);
    void setDefaultCreditCard(long driverID, StartErrorListener callback);
    void fetchCreditCards(CardListCallback callback);

    /**
     * Password recovery is split across recoverPassword, the mail and SMS senders, and
     * checkRecoveryCode, each with its own request shape.
     */
    void recoverPassword(ResetPasswordRequest request, SubmitErrorCallback callback);
    void sendPasswordRecoveryMail(String login, ActionStepErrorCallback callback);

    void findPerson(String email, boolean enabled, PersonFindCallback callback);
    /**
     * This answers synchronously for an email, unlike findPerson, which reports through
     * PersonFindCallback.
     */
    boolean isPhoneVerified(String email);
    void setPushTokenListener(EmptyCallback callback);

    String getPhone(boolean withCode);
    void clearLogin(String login);
    boolean hasPhone(String phone);
    void fetchCountries(CountryListCallback callback);
    /**
     * This has the same signature and callback as fetchCountries, so any difference between the
     * two lies in the implementation.
     */
    void fetchCountriesCached(CountryListCallback callback);
    void restoreSession(ErrorTextStepCallback callback);
    void reloadPerson(LoadErrorCallback callback);
    City getCurrentCity();
    String getRefreshToken();
    String getFullName();
    void finishCardBinding(String url, SimpleErrorCallback listener);
    String getAccessToken();

    /**
     * The long parameter is named orderID even though the method returns cities.
     */
    void fetchCities(long orderID, CityListCallback callback);

    ImageInfo getAvatarImage();
    /**
     * Unlike getAvatarImage, this selects by ImageType and a long reference id, so it also covers
     * the car photo kinds.
     */
    ImageInfo getImage(ImageType type, long refID);
    String getProfilePictureTag();
    void setAppAcronym(String token);
    void setPushToken(String token);
    void setLocation(Location location);

    void setCity(City selected);
    void sendConfirmationMail(StartErrorCallback callback);
    void fetchTaxisOrCountries(CountryTaxiFinishCallback callback);
    /**
     * This shares the CountryTaxiFinishCallback of the method above and differs only by name in
     * this contract.
     */
    void fetchTaxisOrCountriesQuietly(CountryTaxiFinishCallback callback);
    void setImageSignature(ImageInfo value, String text);
    /**
     * The boolean is passed to the implementation, and the outcome arrives only through
     * ErrorLoadCallback.
     */
    void logout(boolean offLiveDrive, ErrorLoadCallback callback);
    void deleteEmail(String companyID, RetryErrorCallback callback);
    void setPasswordByDeviceId(LoginRequest request, CountryTaxiCallback callback);
    void selectCity(City selected, TaxiListCallback callback);
    void addEmail(String driverID, LoadErrorHandler callback);
    void setProgressListener(StartFinishCallback callback);
    /**
     * companyID is a boxed Long, unlike the primitive long ids elsewhere, so passing null compiles
     * here.
     */
    void uploadFile(Long companyID, File contentFile, TextStepCallback callback);
    /**
     * This mixes a long personID with a String orderID and delivers its answer through
     * PairErrorCallback instead of a return value.
     */
    void getImageUrl(ImageType imageType, long personID, String orderID, PairErrorCallback callback);

    void getPhoneAndCountryByDeviceId(String orderID, CountryErrorCallback callback);
    void getCountryByCoordinates(String orderID, ModelCallback listener);

    void checkRecoveryCode(String credential, String secret, SaveErrorCallback callback);
    void sendPasswordRecoverySms(String login, ActionStepErrorCallback callback);
    void bindCreditCard(ErrorMessageCallback callback);
    void getPhoneCountry(CountrySelectCallback callback);

    /**
     * Organization and email are read synchronously like the other getters.
     */
    Organization getOrganization();
    String getEmail();
}
