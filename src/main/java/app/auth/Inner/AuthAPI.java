/*
 * Declares the Retrofit endpoints for accounts, tokens, phones and email, payment cards, profiles,
 * drivers, images, push registration and reference lists. Retrofit generates the implementation,
 * and each method returns a Call that has not run yet. Relative paths resolve against the client's
 * base URL, while methods taking a @Url argument go to whatever address the caller passes. A Call
 * runs once through execute or enqueue and must be cloned to run again.
 */
package app.auth.Inner;

import app.auth.Inner.model.Placeholder;
import app.auth.Inner.session.PushTokenRequest;
import app.auth.Inner.wrappers.BaseResponse;
import app.auth.Inner.wrappers.CallConfirmationPhoneResponse;
import app.auth.Inner.wrappers.CitiesPayload;
import app.auth.Inner.wrappers.CountriesPayload;
import app.auth.Inner.wrappers.CreditCardsResponse;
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
import app.auth.Responses.PersonInfo;
import est.auth.request.DeviceUidRequest;
import est.auth.request.EmptyBody;
import est.auth.request.EmptyMarker;
import est.auth.request.EmptyPayload;
import est.auth.request.EmptyResponse;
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

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The "@: NeedAuth" annotation adds a fixed request header named "@" with value "NeedAuth", only
 * on the methods that carry it; no method here attaches credentials itself.
 */
public interface AuthAPI {


    @Headers("@: NeedAuth")
    @PUT("auth/persons/phones")
    Call<BaseResponse> addPhone(@Body PhoneLanguageCountryRequest request);

    @Headers("@: NeedAuth")
    @POST("auth/persons/phones/confirm/sms")
    Call<BaseResponse> confirmPhone(@Body VerifyCodeRequest request);


    @POST("auth/users/registration")
    Call<ProfileResponse> registerUser(@Body SignUpRequest request);

    @GET("auth/users/find")
    Call<PersonFindResponse> findPerson(@Query("email") String email, @Query("phone") String phone);


    @GET
    Call<CountriesPayload> getCountryList(@Url String url);

    @GET
    Call<CitiesPayload> getCityList(@Url String url, @Query("country_id") long countryID);

    @GET
    Call<ItemPayload> getRegion(@Url String url, @Query("geocode") String address);


    /**
     * Boxed Doubles let either coordinate be omitted by passing null; a value such as 55.75 is
     * sent as "lat=55.75".
     */
    @GET
    Call<NearestCityPayload> getNearestCity(@Url String url, @Query("lat") Double lat, @Query("lon") Double lon);


    @Headers("@: NeedAuth")
    @POST("auth/persons/cards/add")
    Call<FormUrlResponse> bindCard();

    @GET("auth/persons/cards/finish-binding")
    @Headers("@: NeedAuth")
    Call<BaseResponse> finishCardBinding(@Query("orderId") String orderID);

    /**
     * The card id is written into the path, so 42 becomes auth/persons/cards/42.
     */
    @DELETE("auth/persons/cards/{cardId}")
    @Headers("@: NeedAuth")
    Call<BaseResponse> deleteCard(@Path("cardId") long cardID);

    @Headers("@: NeedAuth")
    @PUT("auth/persons/cards/{cardId}/default")
    Call<BaseResponse> setDefaultCard(@Path("cardId") long cardID);

    @Headers("@: NeedAuth")
    @GET("auth/persons/cards/all")
    Call<CreditCardsResponse> getCreditCards();

    /**
     * Has no NeedAuth header, unlike the card endpoints above it.
     */
    @PUT("auth/persons/profile/client")
    Call<PaymentResponse> setPasswordByDeviceId(@Body LoginRequest request);

    @POST("auth/persons/profile/client/phone")
    Call<TripInfoResponse> getPhoneByDeviceId(@Body DeviceUidRequest request);

    /**
     * Sends an EmptyPayload to the driver profile path, mirroring the client variant above, which
     * takes a LoginRequest.
     */
    @PUT("auth/persons/profile/driver")
    Call<PaymentResponse> setPasswordByDeviceIdAndImei(@Body EmptyPayload request);

    /**
     * Shares its Java name with the method declared after the client profile PUT but posts to the
     * driver path. The compile-time type of the argument, EmptyMarker or DeviceUidRequest, picks
     * the endpoint.
     */
    @POST("auth/persons/profile/driver/phone")
    Call<TripInfoResponse> getPhoneByDeviceId(@Body EmptyMarker request);


    @Headers("@: NeedAuth")
    @POST("auth/persons/phones/confirm/call/request")
    Call<CallConfirmationPhoneResponse> requestCallConfirmation(@Body PhoneCountryRequest request);

    @Headers("@: NeedAuth")
    @POST("auth/persons/phones/confirm/sms/request")
    Call<BaseResponse> requestSMS(@Body LanguageRequest request);

    /**
     * The email travels in the query string, not in a body, and Retrofit URL-encodes it.
     */
    @Headers("@: NeedAuth")
    @PUT("auth/persons/email")
    Call<BaseResponse> addEmail(@Query("email") String email);

    @Headers("@: NeedAuth")
    @DELETE("auth/persons/email")
    Call<BaseResponse> deleteEmail(@Query("email") String email);

    @POST("auth/refcodes/use")
    Call<BaseResponse> useRefcode(@Body ReferralRequest request);

    /**
     * Returns a TokensResponse, as updateToken does, and is sent without the NeedAuth header.
     */
    @POST("auth/users/login")
    Call<TokensResponse> login(@Body RegisterRequest request);

    @GET("auth/users/registration/verify")
    Call<BaseResponse> sendConfirmationMail(@Query("login") String login);

    @Headers("@: NeedAuth")
    @POST("auth/users/logout")
    Call<BaseResponse> logout(@Body RefreshTokenRequest refreshTokenData);

    @Headers("@: NeedAuth")
    @POST("auth/users/logout/all")
    Call<BaseResponse> logoutAll(@Body RefreshTokenRequest refreshTokenData);

    /**
     * Needs no NeedAuth header; the refresh token goes in the query string.
     */
    @GET("auth/users/access_token/update")
    Call<TokensResponse> updateToken(@Query("refresh_token") String refreshToken);

    /**
     * Uses the same path as the GET below; the HTTP method alone separates submitting a
     * ResetPasswordRequest from asking for the SMS.
     */
    @POST("auth/users/password/recovery/sms")
    Call<BaseResponse> recoverPasswordBySMS(@Body ResetPasswordRequest recoveryData);

    @GET("auth/users/password/recovery/sms")
    Call<BaseResponse> sendPasswordRecoverySMS(@Query("phone") String phone);

    /**
     * Phone and code are both query parameters, and a null in either one drops that parameter from
     * the request.
     */
    @GET("auth/users/password/recovery/sms/check")
    Call<BaseResponse> recoverPasswordCheckCode(@Query("phone") String phone,
                                                @Query("recovery_key") String code);

    @GET("auth/users/password/recovery/email")
    Call<BaseResponse> sendPasswordRecoveryMail(@Query("email") String email);


    /**
     * The trailing slash in the path is kept in the final URL.
     */
    @GET("auth/persons/")
    @Headers("@: NeedAuth")
    Call<RideDetailsResponse> getPerson();

    @Headers("@: NeedAuth")
    @PUT("auth/persons/")
    Call<BaseResponse> putPersonInfo(@Body PersonInfo info);

    /**
     * This PUT has no body and no NeedAuth header; the response text is what the caller receives.
     */
    @PUT("image/persons/photo")
    Call<TextResponse> getPersonAvatarUploadUrl();

    /**
     * Combines two path segments with a driver_id query value, e.g. car 7 and type "front" give
     * image/cars/7/front?driver_id=…; path values are URL-encoded.
     */
    @PUT("image/cars/{carId}/{imageType}")
    @Headers("@: NeedAuth")
    Call<TextResponse> getPersonCarImageUploadUrl(@Path("carId") long carId,
                                                  @Path("imageType") String imageType, @Query("driver_id") long personId);

    @GET("image/persons/{personId}/photo/{resolution}")
    Call<TextResponse> getPersonAvatarUrl(
            @Path("personId") long personID, @Path("resolution") String resolution);


    /**
     * Call<Object> leaves the result as whatever the configured converter produces for Object, so
     * the caller must inspect its shape.
     */
    @GET
    Call<Object> getRelativeMediaPosts(@Url String url, @Query("c") String index,
                                       @Query("action") String field, @Query("post_id") long id,
                                       @Query("fragments_size") String size);

    @GET
    Call<Object> getMediaPost(@Url String url, @Query("c") String index, @Query("action") String field,
                              @Query("post_id") long id, @Query("scope") String name);

    @GET
    Call<Object> getMediaPostGroup(@Url String url, @Query("c") String index, @Query("action") String field,
                                   @Query("id") long id, @Query("scope") String name);

    /**
     * Several ids are passed as one string, so the caller must join them before the call.
     */
    @GET
    Call<Object> getMediaPostsById(@Url String url, @Query("c") String index, @Query("action") String field,
                                   @Query("ids") String ids, @Query("scope") String name);






    @Headers("@: NeedAuth")
    @POST("pusher/apps/register")
    Call<BaseResponse> registerPushToken(@Body PushTokenRequest data);


    /**
     * cityID is a primitive long and is always sent, including 0.
     */
    @Headers("@: NeedAuth")
    @GET("auth/persons/drivers/organizations")
    Call<Object> getOrganizations(@Query("phone") String phone,
            @Query("city_id") long cityID,
            @Query("application_acronym") String appName);

    @Headers("@: NeedAuth")
    @GET("auth/persons/drivers/{driverId}")
    Call<Object> getDriverInfo(@Path("driverId") long driverID);


    /**
     * The driver id goes in the path and the Placeholder object is sent as the body.
     */
    @Headers("@: NeedAuth")
    @PUT("auth/persons/drivers/{driverId}")
    Call<BaseResponse> updateDriverInfo(@Path("driverId") long driverID, @Body Placeholder data);

    /**
     * Overloaded by arity: this form builds image/cars/{carId}/{imageType}, and the next adds a
     * resolution segment.
     */
    @GET("image/cars/{carId}/{imageType}")
    @Headers("@: NeedAuth")
    Call<TextResponse> getCarImageUrl(
            @Path("carId") long carID, @Path("imageType") String imgType);

    @GET("image/cars/{carId}/{imageType}/{resolution}")
    @Headers("@: NeedAuth")
    Call<TextResponse> getCarImageUrl(
            @Path("carId") long carID, @Path("imageType") String imgType, @Path("resolution") String size);

    @Headers("@: NeedAuth")
    @GET("carder/fiscalization/receipt")
    Call<Object> getCheckDetails(@Query("est_payment_id") long paymentID);

    /**
     * Posts an EmptyResponse object as the request body.
     */
    @Headers("@: NeedAuth")
    @POST("auth/persons/drivers/register")
    Call<BaseResponse> registerDriver(@Body EmptyResponse data);

    @Headers("@: NeedAuth")
    @POST("auth/persons/drivers/invite")
    Call<Object> inviteDriver(@Body EmptyBody data);

    @POST("auth/persons/drivers/invite/default")
    @Headers("@: NeedAuth")
    Call<BaseResponse> inviteDriverDefault(@Query("application_acronym") String appName);

    /**
     * A null id omits the query parameter, while a non-null one is appended, e.g.
     * id_car_model_line=3.
     */
    @Headers("@: NeedAuth")
    @GET
    Call<Object> getCarModelLineList(@Url String url, @Query("id_car_model_line") Long modelLineId);

    @Headers("@: NeedAuth")
    @GET
    Call<Object> getCarModelList(@Url String url, @Query("id_car_model") Long modelId);

    @Headers("@: NeedAuth")
    @GET
    Call<Object> getCarBrandList(@Url String url, @Query("id_car_brand") Long brandId);

    @Headers("@: NeedAuth")
    @GET
    Call<Object> getCarColorList(@Url String url, @Query("id_car_color") Long colorId);

    @Headers("@: NeedAuth")
    @GET
    Call<Object> getCarRegnumMaskList(@Url String url, @Query("id_car_regnum_mask") Long maskId);

    /**
     * The upper-case parameter names are sent exactly as written; both longs are primitives and
     * always appear.
     */
    @Headers("@: NeedAuth")
    @GET
    Call<TaxisResponse> getTaxiServicesList(@Url String url,
                                                             @Query("PHONE") String phone, @Query("CITY_ID") long cityID,
                                                             @Query("SETTLEMENT_ID") long id,
                                                             @Query("SETTLEMENT_NAME") String name,
                                                             @Query("APPLICATION_ACRONYM") String acronym);


    /**
     * Call<Void> discards the response body, so only the status and headers reach the caller.
     */
    @GET
    @Headers("@: NeedAuth")
    Call<Void> performGetRequest(@Url String url);

    /**
     * The Content-Type header overrides the media type of the passed RequestBody, so the upload is
     * always labelled image/jpeg. No NeedAuth header is sent to the given URL.
     */
    @Headers("Content-Type: image/jpeg")
    @PUT
    Call<Void> uploadBinaryContent(@Url String url, @Body RequestBody content);

}
