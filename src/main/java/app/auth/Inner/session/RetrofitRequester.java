/*
 * Wraps a backend for accounts, phones, cards, images and taxi lookups in asynchronous calls. Each
 * public method builds an AuthAPI call, enqueues it, and maps the outcome onto one of the project
 * callback interfaces. Non-2xx bodies are decoded into APIError by parseError. The constructor
 * chooses the addresses for the Environment and builds one OkHttpClient and one Retrofit, so api
 * and errorConverter exist before any request method runs. Every request passes
 * AuthHeaderInterceptor, which adds a bearer token from the shared TokenStore to marked requests,
 * and a 401 reaches TokenAuthenticator, which refreshes tokens synchronously, stores them and
 * retries once.
 */
package app.auth.Inner.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.auth.Environment;
import app.auth.ImageType;
import app.auth.Inner.AuthAPI;
import app.auth.Inner.Utils.ImageSizeManager;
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
import app.auth.Inner.callbacks.ReloadCallback;
import app.auth.Inner.callbacks.RetryCallback;
import app.auth.Inner.callbacks.RideCallback;
import app.auth.Inner.callbacks.RideDetailsCallback;
import app.auth.Inner.callbacks.SimpleCallback;
import app.auth.Inner.callbacks.SubmitCallback;
import app.auth.Inner.callbacks.TaxiListCallback;
import app.auth.Inner.callbacks.TextErrorCallback;
import app.auth.Inner.callbacks.TimedTextCallback;
import app.auth.Inner.callbacks.TokensCallback;
import app.auth.Inner.callbacks.TokensRetryCallback;
import app.auth.Inner.handlers.ProgressLongCallback;
import app.auth.Inner.model.APIError;
import app.auth.Inner.model.CountryOraInfo;
import app.auth.Inner.model.PersonIdInfo;
import app.auth.Inner.model.PhoneCountryInfo;
import app.auth.Inner.model.Tokens;
import app.auth.Inner.wrappers.BaseResponse;
import app.auth.Inner.wrappers.CallConfirmationPhoneResponse;
import app.auth.Inner.wrappers.CitiesPayload;
import app.auth.Inner.wrappers.CountriesPayload;
import app.auth.Inner.wrappers.CreditCardsResponse;
import app.auth.Inner.wrappers.FormUrlPayload;
import app.auth.Inner.wrappers.FormUrlResponse;
import app.auth.Inner.wrappers.ItemPayload;
import app.auth.Inner.wrappers.NearestCityPayload;
import app.auth.Inner.wrappers.PaymentResponse;
import app.auth.Inner.wrappers.PersonFindResponse;
import app.auth.Inner.wrappers.ProfileResponse;
import app.auth.Inner.wrappers.RideDetailsResponse;
import app.auth.Inner.wrappers.TaxisResponse;
import app.auth.Inner.wrappers.TextResponse;
import app.auth.Inner.wrappers.TokensResponse;
import app.auth.Inner.wrappers.TripInfoResponse;
import app.auth.Responses.City;
import app.auth.Responses.Country;
import app.auth.Responses.CreditCard;
import app.auth.Responses.PersonFind;
import app.auth.Responses.PersonInfo;
import app.auth.Responses.Taxi;
import est.auth.request.DeviceUidRequest;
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
import est.connection.ServerSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitRequester {

    /**
     * Created in initRetrofit from the same Retrofit instance as errorConverter, and used by every
     * request method. It is protected, so subclasses can issue further AuthAPI calls through the
     * same client, interceptor and authenticator.
     */
    protected AuthAPI api;
    /**
     * Root that Retrofit resolves relative AuthAPI paths against. TokenAuthenticator also appends
     * "auth/users/login" and "auth/users/find" to it to recognise those two requests, so it has to
     * end with a slash, which Retrofit itself requires of a base URL.
     */
    private String baseUrl = "";
    /**
     * Plain-HTTP root used by getCountryList, getCityList and getNearestCity. Each appends a full
     * endpoint path and passes the whole address as the first argument of the API call.
     */
    private String localApiUrl = "";
    /**
     * HTTPS root that only getTaxiServices uses.
     */
    private String secureApiUrl = "";
    /**
     * Set once by the constructor and read by useRefcode to choose the wording of its status-42
     * and status-46 messages.
     */
    boolean isClientApp = true;
    /**
     * Decides the addresses in configureUrls. In createHttpClient it also decides whether
     * certificate and hostname checks use the platform defaults (PROD) or accept every server (any
     * other value).
     */
    private Environment environment;
    /**
     * When true, HTTP bodies are logged, and each transport failure writes a debug line through
     * logDebug before the callback is told.
     */
    private boolean debugLogging = false;

    /**
     * Put into the APIError given to callbacks when no reply arrives at all (onFailure) in most
     * request methods. useRefcode uses its own text instead, and the list and lookup methods
     * report such failures with onComplete and no error object.
     */
    private String connectionErrorText = "Ошибка соединения";
    private String logTag = "RetrofitRequester";

    private ImageSizeManager imageSizeManager;

    /**
     * Shared holder of the current access and refresh tokens. AuthHeaderInterceptor reads it on
     * every request, and TokenAuthenticator reads, replaces or clears it, both on OkHttp worker
     * threads rather than the main thread.
     */
    private TokenStore tokenStore;
    /**
     * Gson converter taken from the same Retrofit instance. parseError uses it to turn a non-2xx
     * error body into an APIError.
     */
    private Converter<ResponseBody, APIError> errorConverter;
    /**
     * Static, so all instances share it. Each constructor overwrites it just before
     * createHttpClient reads it, so every client gets the level of the instance that built it, and
     * a client built earlier keeps the interceptor level it was given.
     */
    private static HttpLoggingInterceptor.Level logLevel;

    /**
     * Stores the arguments, derives the log level and the image-size helper, then builds the
     * networking stack. The Context is used only to create the ImageSizeManager. The constructor
     * is package-private, so instances are created from within app.auth.Inner.session. A failure
     * while setting up SSL surfaces here as a RuntimeException from createHttpClient.
     */
    RetrofitRequester(Context context, boolean isClientApp, Environment environment, boolean debugLogging, TokenStore tokenStore) {
        this.tokenStore = tokenStore;
        this.isClientApp = isClientApp;
        this.environment = environment;
        this.debugLogging = debugLogging;
        // BODY logs the headers and full bodies of every request and response. NONE makes the
        // logging interceptor write nothing.
        logLevel = debugLogging ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE;
        this.imageSizeManager = new ImageSizeManager(context);
        // Must come after every assignment above: configureUrls needs environment, and
        // createHttpClient reads logLevel and environment.
        initRetrofit();
    }

    /**
     * Sets the three addresses, builds one OkHttpClient, and wraps it in Retrofit with Gson
     * conversion. Both the AuthAPI proxy and the error converter come from this single Retrofit,
     * so requests and error decoding share the same client and Gson setup.
     */
    private void initRetrofit() {
        // Must run before the Retrofit builder, because baseUrl reads the field that configureUrls
        // fills.
        configureUrls();

        final OkHttpClient okHttpClient = createHttpClient();
        // The callback executor posts each Retrofit onResponse and onFailure to the main looper.
        // As a result, every callback object in the request methods below is invoked on the UI
        // thread, never on an OkHttp thread.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post) // as Retrofit does on Android
                .build();

        // With an empty annotation array, Retrofit returns the plain Gson converter for APIError,
        // the same one it would use for a response body declared as APIError.
        errorConverter = retrofit.responseBodyConverter(APIError.class, new Annotation[0]);
        // Retrofit generates the AuthAPI implementation here. Each Call it returns runs through
        // okHttpClient, with its interceptors and authenticator.
        api = retrofit.create(AuthAPI.class);
    }

    /**
     * Fills baseUrl, localApiUrl and secureApiUrl from environment. TEST and DEV use fixed hosts
     * that differ in the local API port. PROD passes its default host names through
     * ServerSetting.url.
     */
    private void configureUrls() {
        // A null environment makes this switch throw NullPointerException. A constant that matches
        // no case leaves all three fields as empty strings, and Retrofit.Builder.baseUrl then
        // rejects the empty base URL.
        switch (environment) {
            case TEST:
                baseUrl     = "https://192.168.8.30:8443/api/";
                localApiUrl = "http://192.168.8.30:8200";
                secureApiUrl = "https://192.168.8.30:8244";
                break;
            case DEV:
                baseUrl     = "https://192.168.8.14:8443/api/";
                localApiUrl = "http://192.168.8.14:8300";
                secureApiUrl = "https://192.168.8.14:8244";
                break;
            case PROD:
                // Only the PROD addresses go through ServerSetting.url, so whatever adjustment it
                // makes affects production only.
                baseUrl     = ServerSetting.url("https://auth.service.example:8443/api/");
                localApiUrl = ServerSetting.url("http://localapi.service.example:8200");
                secureApiUrl = ServerSetting.url("https://localapi.service.example:8244");
                break;
        }
    }

    //region === REQUESTS ===
    public void getTaxiServices(String deviceUid, long countryId, long cityId, String lang,
                                String apiKey, final TaxiListCallback callback) {
        // Fetches the taxi services for a country and city through an absolute address built on
        // secureApiUrl. Any outcome other than a 2xx reply with result state 0 ends in onComplete
        // with no error object: this covers a non-2xx code, a non-zero state and a transport
        // failure. So onSuccess not firing is the only sign of failure.
        api.getTaxiServicesList(secureApiUrl + "/est-taxi/get-taxis/2.0/",
                deviceUid, countryId, cityId, lang, apiKey)
                .enqueue(new Callback<TaxisResponse>() {
                    @Override
                    public void onResponse(Call<TaxisResponse> call, Response<TaxisResponse> response) {
                        // Both conditions are needed. A 2xx reply whose embedded result state is,
                        // for example, 1 is treated exactly like an HTTP error.
                        if (response.isSuccessful() && response.body().getResult().getResultState() == 0) {
                            ArrayList<Taxi> result = response.body().getTaxis();
                            callback.onSuccess(result);
                        } else
                            callback.onComplete();
                    }

                    @Override
                    public void onFailure(Call<TaxisResponse> call, Throwable t) {
                        callback.onComplete();
                    }
                });
    }

    /**
     * Sends the RegisterRequest to the login call and hands the Tokens payload to onSuccess. A
     * non-2xx reply goes to onFailure with the decoded APIError, and a transport error goes to
     * onFailure with connectionErrorText and no HTTP code. This method does not write the tokens
     * to tokenStore.
     */
    public void login(RegisterRequest request, final TokensCallback callback) {
        api.login(request)
                .enqueue(new Callback<TokensResponse>() {
                    @Override
                    public void onResponse(Call<TokensResponse> call, Response<TokensResponse> response) {
                        if (response.isSuccessful()) {
                            Tokens tokens = response.body().getPayload();
                            callback.onSuccess(tokens);
                        } else {
                            callback.onFailure(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<TokensResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("loginBase onFailure");
                        }
                        callback.onFailure(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Looks up the phone number and country linked to a device UID, with two error layers. A 2xx
     * reply whose body status is non-zero becomes an APIError built by hand and goes to onFailure.
     * A non-2xx reply is split by HTTP code between onError and onFailure.
     */
    public void getPhoneByDeviceId(String deviceId, final TimedTextCallback callback) {
        DeviceUidRequest deviceUidRequest = new DeviceUidRequest();
        deviceUidRequest.setDeviceUid(deviceId);
        api.getPhoneByDeviceId(deviceUidRequest)
                .enqueue(new Callback<TripInfoResponse>() {
                    @Override
                    public void onResponse(Call<TripInfoResponse> call, Response<TripInfoResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {

                            TripInfoResponse tripInfoResponse = response.body();
                            // Only body status 0 reaches onSuccess. For example, HTTP 200 with
                            // body status 3 yields an APIError with status 3, the body's message
                            // and httpCode 200, delivered through onFailure.
                            if (tripInfoResponse.getStatus() != 0) {
                                APIError apiError = new APIError();
                                apiError.setStatus(tripInfoResponse.getStatus());
                                apiError.setMessage(tripInfoResponse.getMessage());
                                apiError.setHttpCode(response.code());
                                callback.onFailure(apiError);
                            } else {

                                PhoneCountryInfo phone = response.body().getPayload();
                                // onSuccess receives the two payload fields as separate arguments
                                // rather than the PhoneCountryInfo object.
                                callback.onSuccess(phone.getPhoneNumber(), phone.getCountryId());
                            }
                        } else {
                            // HTTP 404 goes to onError. Codes such as 400 or 500 go to onFailure.
                            // In both cases the callback receives the error body as decoded by
                            // parseError.
                            if (response.code() == 404) {
                                callback.onError(parseError(response));
                            } else {
                                callback.onFailure(parseError(response));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<TripInfoResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("getPhoneByDeviceIdClientBase onFailure");
                        }
                        callback.onFailure(new APIError(connectionErrorText));
                    }
                });
    }


    /**
     * Sets a password for the device-bound account and passes the person id from the PersonIdInfo
     * payload to onProgress. The reply is declared as PaymentResponse, but only its payload id is
     * read. Every HTTP or transport failure goes to onError.
     */
    public void setPasswordByDeviceId(LoginRequest loginRequest, final ProgressLongCallback callback) {
        api.setPasswordByDeviceId(loginRequest)
                .enqueue(new Callback<PaymentResponse>() {

                    @Override
                    public void onResponse(Call<PaymentResponse> call, Response<PaymentResponse> response) {

                        if (response.isSuccessful() && response.body() != null) {
                            PersonIdInfo profile = response.body().getPayload();
                            long personId = profile.getPersonId();
                            callback.onProgress(personId);
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<PaymentResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("setPasswordByDeviceId onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Ends the session for the given refresh token. all selects logoutAll instead of logout, and
     * both calls share one callback, so their outcomes map identically: 2xx gives onComplete,
     * non-2xx gives onError with the decoded error, and no reply gives onError with
     * connectionErrorText. tokenStore is not cleared here.
     */
    public void logout(boolean all, RefreshTokenRequest refetoken, final LoginCallback callback) {
        Callback<BaseResponse> responseCallback = new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    callback.onComplete();
                } else {
                    callback.onError(parseError(response));
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (debugLogging) {
                    logDebug("logoutBase onFailure");
                }
                callback.onError(new APIError(connectionErrorText));
            }
        };

        Call<BaseResponse> call = all ? api.logoutAll(refetoken) : api.logout(refetoken);
        call.enqueue(responseCallback);
    }

    /**
     * Requests a recovery mail for email. A non-2xx error is routed by its decoded status.
     * Transport failures always go to onFailure, so the caller can tell one specific server status
     * apart from every other failure.
     */
    public void sendPasswordRecoveryMail(String email, final RetryCallback callback) {
        api.sendPasswordRecoveryMail(email)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {
                            APIError apiError = parseError(response);
                            // For example, a decoded status of 60 calls onError, while a decoded
                            // status of 12 calls onFailure.
                            if (apiError.status() == 60) {
                                callback.onError(apiError);
                            } else {
                                callback.onFailure(apiError);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("sendPasswordRecoveryMailBase onFailure");
                        }
                        callback.onFailure(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Same routing as sendPasswordRecoveryMail, but asks for an SMS to phoneNumber. A decoded
     * status of 60 goes to onError; any other non-2xx status and all transport failures go to
     * onFailure.
     */
    public void sendPasswordRecoverySms(String phoneNumber, final RetryCallback callback) {
        api.sendPasswordRecoverySMS(phoneNumber)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {
                            APIError apiError = parseError(response);
                            if (apiError.status() == 60) {
                                callback.onError(apiError);
                            } else {
                                callback.onFailure(apiError);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("sendPasswordRecoveryMailBase onFailure");
                        }
                        callback.onFailure(new APIError(connectionErrorText));
                    }
                });
    }


    /**
     * Submits the ResetPasswordRequest. A 2xx reply calls onComplete. Every other outcome calls
     * onError, carrying connectionErrorText when no reply arrived.
     */
    public void recoverPasswordBySms(ResetPasswordRequest request, final PaymentCallback callback) {
        api.recoverPasswordBySMS(request)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("recoverPasswordBySMSBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Checks code against phoneNumber. Success is reported with onSuccess rather than onComplete.
     * Every failure goes to onError.
     */
    public void recoverPasswordCheckCode(String phoneNumber, String code, final ActionCallback callback) {
        api.recoverPasswordCheckCode(phoneNumber, code)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onSuccess();
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("recoverPasswordCheckCodeBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Asks the server to send a confirmation mail. 2xx gives onComplete; a non-2xx reply gives
     * onError with the decoded body; no reply gives onError with connectionErrorText.
     */
    public void sendConfirmationMail(String email, final SimpleCallback callback) {
        api.sendConfirmationMail(email)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("sendConfirmationMailBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Creates the account and takes the Tokens out of the profile payload, so the caller gets the
     * same type as from login. HTTP and transport failures both go to onFailure, and the tokens
     * are not stored here.
     */
    public void registerUser(SignUpRequest signUpRequest, final TokensCallback callback) {
        api.registerUser(signUpRequest)
                .enqueue(new Callback<ProfileResponse>() {
                    @Override
                    public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                        if (response.isSuccessful()) {
                            Tokens tokens = response.body().getPayload().getTokens();
                            callback.onSuccess(tokens);

                        } else {
                            callback.onFailure(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<ProfileResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("registerUserBase onFailure");
                        }
                        callback.onFailure(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Applies a referral code and builds the user-facing error texts here instead of passing the
     * server error through. The parameter isClientApp shadows the field of the same name: the
     * early success check uses the parameter, while the status-42 and status-46 messages take
     * their wording from the field through RetrofitRequester.this.
     */
    public void useRefcode(final ReferralRequest request, final boolean isClientApp,
                           final DismissCallback callback) {
        api.useRefcode(request)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            BaseResponse baseResponse = response.body();
                            // A 2xx reply with no body is reported through onError with a generic
                            // message rather than treated as success.
                            if (baseResponse == null) {
                                callback.onError(new APIError("Не удалось применить промокод"));
                                return;
                            }

                            // Status 0 always completes. With the parameter isClientApp true, any
                            // status completes, for example 42. Only when the parameter is false
                            // do statuses 41, 42, 43, 44 and 46 get their own messages; every
                            // other status gets the generic one.
                            if (baseResponse.getStatus() == 0 ||isClientApp) {
                                callback.onComplete();
                                return;
                            }

                            if (baseResponse.getStatus() == 41) {
                                callback.onError(new APIError("Ошибка. Не указан номер телефона персоны"));
                            } else if (baseResponse.getStatus() == 42) {
                                callback.onError(new APIError("Ошибка. Вы уже являетесь " + (RetrofitRequester.this.isClientApp ? "клиентом данной службы такси" : "водителем данной организации")));
                            } else if (baseResponse.getStatus() == 43) {
                                callback.onError(new APIError("Ошибка. Вы ввели водительский промокод"));
                            } else if (baseResponse.getStatus() == 44) {
                                callback.onError(new APIError("Ошибка. Вы уже использовали данный промокод"));
                            } else if (baseResponse.getStatus() == 46) {
                                callback.onError(new APIError("Ошибка. Вы уже приглашены в данную " + (RetrofitRequester.this.isClientApp ? "службу такси" : "организацию")));
                            } else {
                                callback.onError(new APIError("Не удалось применить промокод"));
                            }
                        } else {
                            // For a non-2xx reply, only a decoded status of 45 gets its own
                            // message. Every other status gets a generic failure text.
                            APIError apiError = parseError(response);
                            if (apiError.status() == 45) {
                                callback.onError(new APIError("Промокод недействителен"));
                            } else {
                                callback.onError(new APIError("Ошибка. Не удалось применить промокод"));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        // Transport failures use a message of their own rather than
                        // connectionErrorText, and they are not logged even when debugLogging is
                        // on.
                        callback.onError(new APIError("Ошибка применение промокода"));
                    }
                });
    }

    /**
     * Adds the phone from the request. 2xx gives onComplete; a non-2xx reply gives onError with
     * the decoded body; no reply gives onError with connectionErrorText.
     */
    public void addPhone(PhoneLanguageCountryRequest request, final ProfileCallback callback) {
        api.addPhone(request)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("addPhoneBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Adds email to the account using the same mapping: 2xx gives onComplete, and every other
     * outcome gives onError.
     */
    public void addEmail(String email, final ConfirmCallback callback) {
        api.addEmail(email)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();

                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("addEmailBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Removes email from the account using the same mapping: 2xx gives onComplete, and every other
     * outcome gives onError.
     */
    public void deleteEmail(String email, final CancelCallback callback) {
        api.deleteEmail(email)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("deleteEmailBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Requests an SMS code. A decoded status of 48 goes to onError, while any other non-2xx status
     * and all transport failures go to onFailure, so the caller can treat that one status apart.
     */
    public void requestSms(LanguageRequest request, final CompletionCallback callback) {
        api.requestSMS(request)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {

                            APIError error = parseError(response);

                            if (error.status() == 48) {
                                callback.onError(error);
                            } else {
                                callback.onFailure(error);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("deleteEmailBase onFailure");
                        }
                        callback.onFailure(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Submits the verification code for the phone. 2xx gives onComplete; every HTTP or transport
     * failure gives onError.
     */
    public void confirmPhone(VerifyCodeRequest request, final OrderCallback callback) {
        api.confirmPhone(request)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("confirmPhoneBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Asks for confirmation by call. onSuccess receives the reply-phone string from the payload,
     * and every failure goes to onError.
     */
    public void requestCallConfirmation(PhoneCountryRequest request, final MessageErrorCallback callback) {
        api.requestCallConfirmation(request)
                .enqueue(new Callback<CallConfirmationPhoneResponse>() {
                    @Override
                    public void onResponse(Call<CallConfirmationPhoneResponse> call, Response<CallConfirmationPhoneResponse> response) {
                        if (response.isSuccessful()) {
                            String mask = response.body().getPayload().getReplyPhone();
                            callback.onSuccess(mask);
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<CallConfirmationPhoneResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("requestCallConfirmationBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * PushTokenRequest is not imported, so the name resolves to a class in app.auth.Inner.session.
     * 2xx gives onComplete; every other outcome gives onError.
     */
    public void registerPushToken(PushTokenRequest request, final RideCallback callback) {
        api.registerPushToken(request)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("registerPushTokenBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Searches by exactly one identifier: isEmail decides whether value is sent as the email or as
     * the phone, and the other argument is null. Every non-2xx reply goes to onFailure, whether or
     * not the code is 401, and so does a transport failure.
     */
    public void findPerson(final String value, boolean isEmail, final PersonFindCallback callback) {
        final String email = isEmail ? value : null;
        final String phone = isEmail ? null : value;
        api.findPerson(email, phone)
                .enqueue(new Callback<PersonFindResponse>() {
                    @Override
                    public void onResponse(Call<PersonFindResponse> call, Response<PersonFindResponse> response) {

                        if (response.isSuccessful()) {

                            // A 2xx reply whose body status is 15 goes to onError instead of
                            // onSuccess. For a 2xx response errorBody() is null, so parseError
                            // returns its fallback holding only the HTTP code, not status 15.
                            if (response.body().getStatus() == 15) {
                                callback.onError(parseError(response));
                                return;
                            }

                            PersonFind person = response.body().getPayload();

                            callback.onSuccess(person);
                        } else {

                            if (response.code() == 401) {
                                callback.onFailure(parseError(response));
                            } else {
                                callback.onFailure(parseError(response));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PersonFindResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("findPersonBase onFailure");
                        }
                        callback.onFailure(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Fetches the current person. The payload type is app.auth.Inner.model.PersonInfo, a different
     * class from the imported app.auth.Responses.PersonInfo that putPersonInfo sends, which is why
     * the name is fully qualified.
     */
    public void getPerson(final RideDetailsCallback callback) {
        api.getPerson()
                .enqueue(new Callback<RideDetailsResponse>() {
                    @Override
                    public void onResponse(Call<RideDetailsResponse> call, Response<RideDetailsResponse> response) {
                        if (response.isSuccessful()) {
                            app.auth.Inner.model.PersonInfo person = response.body().getPayload();
                            callback.onSuccess(person);
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<RideDetailsResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("requestPersonBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Sends the edited person data, of type app.auth.Responses.PersonInfo. 2xx gives onComplete;
     * every other outcome gives onError.
     */
    public void putPersonInfo(PersonInfo personInfo, final PasswordCallback callback) {
        api.putPersonInfo(personInfo)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("putPersonInfoBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Resolves country data for a phone number through an absolute geocoder address. That address
     * goes through ServerSetting.url in every environment, unlike the addresses in configureUrls.
     * Both HTTP and transport failures end in onComplete with no error.
     */
    public void getRegion(String phone, final ItemCallback callback) {
        api.getRegion(ServerSetting.url("http://siteapi.example/maps/geocoder/"), phone)
                .enqueue(new Callback<ItemPayload>() {
                    @Override
                    public void onResponse(Call<ItemPayload> call, Response<ItemPayload> response) {
                        if (response.isSuccessful()) {
                            CountryOraInfo result = response.body().getItem();
                            callback.onSuccess(result);
                        } else {
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void onFailure(Call<ItemPayload> call, Throwable t) {
                        callback.onComplete();
                    }
                });
    }

    /**
     * Loads the country list from localApiUrl. Any failure ends in onComplete, so an empty outcome
     * and an error look the same to the caller.
     */
    public void getCountryList(final CountryListCallback callback) {
        api.getCountryList(localApiUrl + "/est-taxi/get-est-country/1.0/")
                .enqueue(new Callback<CountriesPayload>() {
                    @Override
                    public void onResponse(Call<CountriesPayload> call, Response<CountriesPayload> response) {
                        if (response.isSuccessful()) {
                            ArrayList<Country> result = response.body().getEstCountries();
                            callback.onSuccess(result);
                        } else {
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void onFailure(Call<CountriesPayload> call, Throwable t) {
                        callback.onComplete();
                    }
                });
    }

    /**
     * Loads the cities of countryId from localApiUrl, with the same mapping: onSuccess with the
     * list, or onComplete on any failure.
     */
    public void getCityList(long countryId, final CityListCallback callback) {
        api.getCityList(localApiUrl + "/est-taxi/get-est-city/1.0/", countryId)
                .enqueue(new Callback<CitiesPayload>() {
                    @Override
                    public void onResponse(Call<CitiesPayload> call, Response<CitiesPayload> response) {
                        if (response.isSuccessful()) {
                            ArrayList<City> result = response.body().getEstCities();
                            callback.onSuccess(result);
                        } else {
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void onFailure(Call<CitiesPayload> call, Throwable t) {
                        callback.onComplete();
                    }
                });
    }

    /**
     * Starts card binding and hands the whole FormUrlPayload to onSuccess. Every failure goes to
     * onError.
     */
    public void bindCard(final FormUrlCallback callback) {
        api.bindCard()
                .enqueue(new Callback<FormUrlResponse>() {
                    @Override
                    public void onResponse(Call<FormUrlResponse> call, Response<FormUrlResponse> response) {
                        if (response.isSuccessful()) {
                            FormUrlPayload payload = response.body().getPayload();
                            callback.onSuccess(payload);
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<FormUrlResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("bindCardBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Marks cardId as the default card. 2xx gives onComplete; every other outcome gives onError.
     */
    public void setDefaultCard(long cardId, final ReloadCallback callback) {
        api.setDefaultCard(cardId)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("setDefaultCardBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Deletes cardId. 2xx gives onComplete; every other outcome gives onError.
     */
    public void deleteCard(long cardId, final ProgressCallback callback) {
        api.deleteCard(cardId)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("deleteCardBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Loads the saved cards and reorders them so that a default card comes first, while the others
     * keep the server's order.
     */
    public void getCreditCards(final CardListCallback callback) {
        api.getCreditCards()
                .enqueue(new Callback<CreditCardsResponse>() {
                    @Override
                    public void onResponse(Call<CreditCardsResponse> call, Response<CreditCardsResponse> response) {
                        if (response.isSuccessful()) {

                            // the default card goes first
                            ArrayList<CreditCard> cards = new ArrayList<>();
                            for (CreditCard creditCard : response.body().getPayload()) {
                                if (creditCard.isDefault()) {
                                    // Example: for the payload [A, B(default), C], A gives [A], B
                                    // is inserted at index 0 to give [B, A], and C is appended to
                                    // give [B, A, C]. With two defaults, the later one ends up
                                    // first: [D1, X, D2] becomes [D2, D1, X].
                                    cards.add(0, creditCard);
                                } else {
                                    cards.add(creditCard);
                                }
                            }

                            ArrayList<CreditCard> creditCards = new ArrayList<>();
                            for (CreditCard creditCard : cards) {
                                creditCards.add(creditCard);
                            }

                            // The callback receives the reordered list.
                            callback.onSuccess(cards);
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<CreditCardsResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("getCreditCardBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });


    }

    /**
     * Requests an avatar URL for personId at the size string that ImageSizeManager returns for
     * ImageType.Avatar. id is never sent to the server; it is only handed back with the URL to
     * onSuccess.
     */
    public void getPersonAvatarUrl(final long personId, final String id, final PairCallback callback) {
        String size = imageSizeManager.getImageSize(ImageType.Avatar);

        api.getPersonAvatarUrl(personId, size)
                .enqueue(new Callback<TextResponse>() {
                    @Override
                    public void onResponse(Call<TextResponse> call, Response<TextResponse> response) {
                        if (response.isSuccessful()) {
                            String url = response.body().getPayload();
                            callback.onSuccess(url, id);
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<TextResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("getPersonAvatarUrlBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Requests the address to which an avatar can be uploaded and passes the payload string to
     * onSuccess. Every failure goes to onError.
     */
    public void getPersonAvatarUploadUrl(final TextErrorCallback callback) {
        api.getPersonAvatarUploadUrl()
                .enqueue(new Callback<TextResponse>() {
                    @Override
                    public void onResponse(Call<TextResponse> call, Response<TextResponse> response) {
                        if (response.isSuccessful()) {
                            String url = response.body().getPayload();
                            callback.onSuccess(url);
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<TextResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("getCurrentPersonAvatarUploadUrlBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Turns the image type into the view name sent to the server, and asks ImageSizeManager
     * separately for the size string. For example, CarFrontSeat gives "frontseat", and Avatar or
     * any other non-car type gives an empty view name. id is handed back with the URL, as in
     * getPersonAvatarUrl.
     */
    public void getCarImageUrl(ImageType imageType, final long carId, final String id, final PairCallback callback) {
        String size;
        switch (imageType) {
            case CarFrontLeft:
                size = "frontleft";
                break;
            case CarFrontSeat:
                size = "frontseat";
                break;
            case CarBackSeat:
                size = "backseat";
                break;
            case CarBackRight:
                size = "backright";
                break;
            default:
                size = "";
                break;
        }
        String imageSize = imageSizeManager.getImageSize(imageType);

        api.getCarImageUrl(carId, size, imageSize)
                .enqueue(new Callback<TextResponse>() {
                    @Override
                    public void onResponse(Call<TextResponse> call, Response<TextResponse> response) {
                        if (response.isSuccessful()) {
                            String url = response.body().getPayload();
                            callback.onSuccess(url, id);
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<TextResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("getCarImageUrlBase onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }

    /**
     * Exchanges a refresh token for new tokens outside the authenticator. 2xx gives onSuccess with
     * the new Tokens, 401 gives onError, and other codes and transport failures give onFailure.
     * Nothing is written to tokenStore here, whereas TokenAuthenticator calls the same API method
     * synchronously and does store the result.
     */
    public void updateToken(String refreshToken, final TokensRetryCallback callback) {
        api.updateToken(refreshToken)
                .enqueue(new Callback<TokensResponse>() {
                    @Override
                    public void onResponse(Call<TokensResponse> call, Response<TokensResponse> response) {
                        if (response.isSuccessful()) {
                            Tokens tokens = response.body().getPayload();
                            callback.onSuccess(tokens);
                        } else {
                            if (response.code() == 401) {
                                callback.onError(parseError(response));
                            } else{
                                callback.onFailure(parseError(response));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<TokensResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("refreshAccessTokenBase onFailure");
                        }
                        callback.onFailure(new APIError(connectionErrorText));

                    }
                });
    }

    /**
     * Reads the whole file into memory and sends it as an application/octet-stream body to
     * uploadUrl. onSuccess receives the reply's ETag without its quotes. Every failure, whether
     * the file cannot be opened or read, the code is non-2xx or the transport fails, is reported
     * as onComplete with no detail.
     */
    public void uploadBinaryContent(String uploadUrl, File file, final MessageCallback callback) {
        // Becomes true only once the call is about to be enqueued. If any earlier step throws, the
        // check at the end reports onComplete directly on the calling thread, not through the
        // main-looper executor.
        boolean uploading = false;

        try {
            InputStream inputStream = new FileInputStream(file);

            byte[] buf = new byte[inputStream.available()];

            while (inputStream.read(buf) != -1) ;

            // The byte array becomes the body as a whole; the file is not streamed.
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/octet-stream"), buf);

            // Set just before enqueue, so from here on only the Retrofit callbacks report the
            // outcome, and the final check stays silent instead of sending a second callback.
            uploading = true;

            api.uploadBinaryContent(uploadUrl, requestBody)
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            if (response.isSuccessful()) {
                                // Example: the header value "abc" in quotes, five characters long,
                                // gives substring(1, 4) = abc.
                                String eTag = response.headers().get("ETag");
                                // strip the surrounding quotes
                                String uploadedFileEtag = eTag.substring(1, eTag.length() - 1);
                                callback.onSuccess(uploadedFileEtag);
                            } else {
                                callback.onComplete();
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            callback.onComplete();
                        }
                    });

        } catch (Exception e) {
            // Exceptions from opening or reading the file are only printed. The caller still
            // learns of the failure through the uploading check below.
            e.printStackTrace();
        }

        if (!uploading) {
            callback.onComplete();
        }
    }

    /**
     * Asks localApiUrl for the city nearest to the coordinates. onSuccess receives the City, and
     * any failure ends in onComplete with no error.
     */
    public void getNearestCity(Double latitude, Double longitude, final CityCallback callback) {
        api.getNearestCity(localApiUrl + "/est-taxi/find-nearest-city/1.0/", latitude, longitude)
                .enqueue(new Callback<NearestCityPayload>() {
                    @Override
                    public void onResponse(Call<NearestCityPayload> call, Response<NearestCityPayload> response) {
                        if (response.isSuccessful()) {
                            City city = response.body().getNearestCity();
                            callback.onSuccess(city);
                        } else {
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void onFailure(Call<NearestCityPayload> call, Throwable t) {
                        callback.onComplete();
                    }
                });
    }

    /**
     * Reports the card-binding status string to the server. 2xx gives onComplete; every other
     * outcome gives onError.
     */
    public void finishCardBinding(String status, final SubmitCallback callback) {
        api.finishCardBinding(status)
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        if (response.isSuccessful()) {
                            callback.onComplete();
                        } else {
                            callback.onError(parseError(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        if (debugLogging) {
                            logDebug("finishCardBinding onFailure");
                        }
                        callback.onError(new APIError(connectionErrorText));
                    }
                });
    }
    //endregion

    //region === PRIVATE METHODS ===
    private void logDebug(String msg) {
        // Writes at debug level under logTag. The callers check debugLogging themselves before
        // calling it.
        Log.d(logTag, msg);
    }

    /**
     * Starts from an empty APIError carrying the HTTP code, replaces it with the decoded error
     * body, and sets the code on that decoded object too. If errorBody is null, as for 2xx
     * responses, or if reading it throws, the exception is swallowed and the fallback holding only
     * the HTTP code is returned.
     */
    private APIError parseError(Response<?> response) {

        APIError error = new APIError();

        try {
            error.setHttpCode(response.code());
            error = errorConverter.convert(response.errorBody());
            error.setHttpCode(response.code());
        } catch (IOException e) {
        } catch (NullPointerException ne) {
        }

        return error;
    }

    /**
     * Builds the single client used for all calls: logging at logLevel, the bearer-token
     * interceptor, the refresh authenticator, SSL and hostname handling that depend on
     * environment, and a 120-second read timeout.
     */
    private OkHttpClient createHttpClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(logLevel);

        try {
            // Both of its check methods return without throwing for any chain, and it reports no
            // accepted issuers. The SSL context receives it only outside PROD.
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(final X509Certificate[] chain,
                                                       final String authType) {
                        }

                        @Override
                        public void checkServerTrusted(final X509Certificate[] chain,
                                                       final String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // In PROD a null TrustManager array makes the context use the platform's default trust
            // managers. TEST and DEV get trustAllCerts. A null KeyManager array means no client
            // certificate is offered.
            sslContext.init(null, environment == Environment.PROD ? null : trustAllCerts, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // Application interceptors run in the order they are added. AuthHeaderInterceptor
            // therefore runs before the logging interceptor, and the logged request already
            // carries Authorization and no longer has the "@" header.
            return new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory)
                    .addInterceptor(new AuthHeaderInterceptor())
                    .authenticator(new TokenAuthenticator())
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // Outside PROD every hostname passes. In PROD the decision goes to the
                            // platform's default HttpsURLConnection verifier.
                            return environment != Environment.PROD
                                    || HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    })
                    .addInterceptor(loggingInterceptor)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

        } catch (Exception e) {
            // Exceptions from SSLContext creation or initialisation are rethrown unchecked, so the
            // constructor fails immediately instead of producing a requester without a client.
            throw new RuntimeException(e);
        }
    }

    // Adds the bearer token to requests marked with the "@: NeedAuth" header and strips the marker
    private class AuthHeaderInterceptor implements Interceptor {

        /**
         * Runs on the OkHttp thread for every request on this client, marked or not.
         */
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();

            // values returns every value of the "@" header and an empty list when the header is
            // absent, so unmarked requests fail the contains check below.
            List<String> header = originalRequest
                    .headers()
                    .values("@");

            // Read fresh on every request, so a token stored by TokenAuthenticator applies to the
            // next request without rebuilding anything.
            Tokens tokens = tokenStore.getTokens();

            Request reauthorizedRequest;
            // A marked request goes out without Authorization when no tokens are stored or the
            // access token is null. The server's 401 then reaches TokenAuthenticator, which also
            // does nothing without an access token.
            if (!header.contains("NeedAuth") || tokens == null || tokens.getAccessToken() == null) {
                reauthorizedRequest = originalRequest;
            } else {
                reauthorizedRequest = chain.request()
                        .newBuilder()
                        .addHeader("Authorization", "Bearer " + tokens.getAccessToken())
                        .build();
            }

            // The "@" marker is removed on every path, so it is never sent to the server.
            Request finalizedRequest = reauthorizedRequest
                    .newBuilder()
                    .removeHeader("@")
                    .build();

            return chain.proceed(finalizedRequest);
        }
    }

    // Refreshes the access token once on a 401 and retries the request
    private class TokenAuthenticator implements Authenticator {

        /**
         * Called by OkHttp on a 401. Returning a request retries the call with that request;
         * returning null passes the 401 on to the caller's callback.
         */
        @Override
        public Request authenticate(Route route, okhttp3.Response response) throws IOException {
            Tokens tokens = tokenStore.getTokens();
            // Compared as full URL strings, so a query string or a different base would stop a
            // login or find request from being recognised. Example: baseUrl followed by
            // "auth/users/login" is the only login URL matched.
            String response_url = response.request().url().toString();
            String login_url    = baseUrl + "auth/users/login";
            String find_url     = baseUrl + "auth/users/find";

            boolean isLoginRequest;
            boolean isFindRequest;
            boolean isResponseRequest;
            boolean wasAccessToken;

            isLoginRequest    = response_url.equals(login_url);
            isFindRequest     = response_url.equals(find_url);
            // A non-null priorResponse means this 401 already follows an earlier challenge or
            // redirect, so the authenticator stops here and retries at most once.
            isResponseRequest = response.priorResponse() != null;
            // True when no tokens or no access token are stored, in which case there is nothing to
            // refresh or retry with.
            wasAccessToken    = tokens == null || tokens.getAccessToken() == null;

            if (!isLoginRequest && !isFindRequest && !isResponseRequest && !wasAccessToken) {
                String auth = "Bearer " + tokens.getAccessToken();

                // The token is refreshed only if the failed request carried the currently stored
                // token. If another request has refreshed it since, the headers differ and the
                // request is retried with the newer token without a second refresh call.
                if (auth.equals(response.request().header("Authorization"))) {
                    // A synchronous call on the OkHttp thread that is handling this 401. It uses
                    // the same client, so AuthHeaderInterceptor and this authenticator also apply
                    // to it.
                    Response<TokensResponse> r = api.updateToken(tokens.getRefreshToken()).execute();
                    if (r.isSuccessful()) {
                        tokens = r.body().getPayload();
                        tokenStore.setTokens(tokens);
                    } else {
                        // Only a 401 from the refresh clears the stored tokens; other failures
                        // keep them. Returning null in both cases delivers the original 401 to the
                        // caller.
                        if (r.code() == 401) {
                            tokenStore.clearTokens();
                        }

                        return null;
                    }
                }

                String newAuth = "Bearer " +tokens.getAccessToken();
                // The Authorization header is set directly because OkHttp does not run application
                // interceptors again for an authenticator retry. header() replaces the old value
                // rather than adding a second one.
                return response.request().newBuilder().header("Authorization", newAuth).build();
            }

            // Login and find requests, an already-retried request and a missing access token all
            // give null, so the 401 is passed on unchanged.
            return null;
        }
    }
}
