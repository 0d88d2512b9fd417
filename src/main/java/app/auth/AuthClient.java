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

public interface AuthClient {

    boolean initialize();

    String getAuthHeader(boolean useBearer);

    void startSession(IndexCallback callback);
    int logout();
    void logout2();

    long loadTokens();
    City getHomeCity();
    PersonInfo getPersonInfo();


    void registerUser(SignUpRequest userData, String parameter, MultiStepErrorCallback callback);
    void loginUser(RegisterRequest request, CountryTaxiFullCallback callback);
    void confirmPhone(VerifyCodeRequest request, CountryTaxiListener callback);
    void requestSmsConfirmation(LanguageRequest request, ActionErrorCallback callback);
    void updatePersonInfo(PersonInfo personInfo, StartErrorFinishCallback callback);
    void fetchUserInfo(PhoneLanguageCountryRequest request, FetchErrorCallback callback);

    void saveCreditCards(long personID, ProgressErrorCallback callback);
    void fetchAppSettings(PhoneCountryRequest request, ErrorMessageListener callback);
    void setDriverInfo(long driverID, StartErrorListener callback);
    void fetchCityList(CardListCallback callback);

    void recoverPassword(ResetPasswordRequest request, SubmitErrorCallback callback);
    void setLoginInfo(String login, ActionStepErrorCallback callback);

    void addEmail(String email, boolean enabled, PersonFindCallback callback);
    boolean hasEmail(String email);
    void setRecoveryInfo(EmptyCallback callback);

    String getPhone(boolean withCode);
    void clearLogin(String login);
    boolean hasPhone(String phone);
    void setContactInfo(CountryListCallback callback);
    void addContactInfo(CountryListCallback callback);
    void restoreSession(ErrorTextStepCallback callback);
    void setPersonRecord(LoadErrorCallback callback);
    City saveLastProfileId();
    String saveTokens();
    String clearTokens();
    void fetchBalance(String url, SimpleErrorCallback listener);
    String startPolling();

    void setPassword(long orderID, CityListCallback callback);

    ImageInfo getAccount();
    ImageInfo getImage(ImageType type, long refID);
    String getRefreshToken();
    void setToken(String token);
    void removeToken(String token);
    void setLocation(Location location);

    void setCity(City selected);
    void setPersonSettings(StartErrorCallback callback);
    void setDeviceInfo(CountryTaxiFinishCallback callback);
    void addDeviceInfo(CountryTaxiFinishCallback callback);
    void setAuthState(ImageInfo value, String text);
    void setNotificationFlag(boolean offLiveDrive, ErrorLoadCallback callback);
    void setDriverRecord(String companyID, RetryErrorCallback callback);
    void setPasswordByDeviceId(LoginRequest request, CountryTaxiCallback callback);
    void setCityImageUrl(City selected, TaxiListCallback callback);
    void setCarInfo(String driverID, LoadErrorHandler callback);
    void setRegistration(StartFinishCallback callback);
    void uploadFile(Long companyID, File contentFile, TextStepCallback callback);
    void uploadImage(ImageType imageType, long personID, String orderID, PairErrorCallback callback);

    void setSessionToken(String orderID, CountryErrorCallback callback);
    void setRefcode(String orderID, ModelCallback listener);

    void setCredentials(String credential, String secret, SaveErrorCallback callback);
    void removeLoginInfo(String login, ActionStepErrorCallback callback);
    void fetchAddresses(ErrorMessageCallback callback);
    void fetchSettings(CountrySelectCallback callback);

    Organization getOrganization();
    String getEmail();
}
