/*
 * Caches country and city reference lists in the "cachePrefs" shared preferences, turns the
 * signed-in person's phones into a stored display profile, and chains the session's network calls
 * into multi-step flows such as login, sign-up, code verification and avatar upload. Country lists
 * come from loadCountries, which chooses between the cached JSON and a network request using a
 * freshness flag that saveCountryList sets and invalidateCaches clears. Several flows reload the
 * profile after a server change and then sync the stored UserProfile through saveProfile or
 * onProfileChanged, and some continue into resolveTaxiServices. Each step reports through
 * callbacks whose outcomes are often remapped onto differently named methods of the caller's
 * callback, so a method name's meaning depends on the flow that delivers it.
 */
package app.auth.Inner.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import app.auth.Environment;
import app.auth.ImageType;
import app.auth.Inner.Utils.AvatarUtils;
import app.auth.Inner.Utils.PhoneFormatter;
import app.auth.Inner.callbacks.CancelCallback;
import app.auth.Inner.callbacks.CityListCallback;
import app.auth.Inner.callbacks.ConfirmCallback;
import app.auth.Inner.callbacks.CountryCodeCallback;
import app.auth.Inner.callbacks.CountryListCallback;
import app.auth.Inner.callbacks.CountryTextCallback;
import app.auth.Inner.callbacks.DismissCallback;
import app.auth.Inner.callbacks.LoadCallback;
import app.auth.Inner.callbacks.MessageCallback;
import app.auth.Inner.callbacks.OrderCallback;
import app.auth.Inner.callbacks.PasswordCallback;
import app.auth.Inner.callbacks.ProfileCallback;
import app.auth.Inner.callbacks.RefreshCallback;
import app.auth.Inner.callbacks.RegisterCallback;
import app.auth.Inner.callbacks.StepCallback;
import app.auth.Inner.callbacks.TaxiListCallback;
import app.auth.Inner.callbacks.TextCallback;
import app.auth.Inner.callbacks.TextErrorCallback;
import app.auth.Inner.callbacks.TimedTextCallback;
import app.auth.Inner.handlers.CountryTaxiErrorCallback;
import app.auth.Inner.handlers.CountryTaxiFullCallback;
import app.auth.Inner.handlers.ExtendedListCallback;
import app.auth.Inner.handlers.FullListCallback;
import app.auth.Inner.handlers.ProgressLongCallback;
import app.auth.Inner.handlers.TaxiOnlyCallback;
import app.auth.Inner.listeners.CheckoutCallback;
import app.auth.Inner.listeners.CountryTaxiCallback;
import app.auth.Inner.listeners.ErrorRetryCallback;
import app.auth.Inner.listeners.ServiceCallback;
import app.auth.Inner.listeners.SyncCallback;
import app.auth.Inner.model.APIError;
import app.auth.Inner.model.PhoneInfo;
import app.auth.Inner.model.UserProfile;
import app.auth.Responses.CarBrand;
import app.auth.Responses.CarColor;
import app.auth.Responses.CarModel;
import app.auth.Responses.CarModelLine;
import app.auth.Responses.CarRegnumMask;
import app.auth.Responses.City;
import app.auth.Responses.Country;
import app.auth.Responses.ImageInfo;
import app.auth.Responses.PersonInfo;
import app.auth.Responses.Taxi;
import est.auth.request.LoginRequest;
import est.auth.request.PhoneLanguageCountryRequest;
import est.auth.request.RegisterRequest;
import est.auth.request.SignUpRequest;
import est.auth.request.VerifyCodeRequest;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CarDataCache extends AuthSession {

    /**
     * In-memory copy of the country list, replaced whenever loadCountries reads the cache or gets
     * a non-empty network result; the phone-to-country lookups in this class search it by country
     * id, so they find nothing until a load has succeeded.
     */
    private ArrayList<Country> countries = new ArrayList<>();
    private ArrayList<CarBrand> brands = new ArrayList<>();
    private ArrayList<CarModel> models = new ArrayList<>();
    private ArrayList<CarModelLine> modelLines = new ArrayList<>();
    private ArrayList<CarRegnumMask> regnumMasks = new ArrayList<>();
    private ArrayList<CarColor> colors = new ArrayList<>();

    /**
     * Package-private, so only code in app.auth.Inner.session can create this cache; every setting
     * goes straight to AuthSession.
     */
    CarDataCache(Context ctx, Environment env, boolean isClientApp, boolean debugLogging, boolean includeUnsupportedCities) {
        super(ctx, env, isClientApp, debugLogging, includeUnsupportedCities);
    }

    /**
     * Picks the first of the person's phones whose number begins with the phone code of its own
     * country, remembers it in otherPhone and returns its number. Returns null and leaves
     * otherPhone untouched when there is no person, no phone or no match, which includes the case
     * where countries has not been loaded yet.
     */
    protected String findPhoneWithCountryCode() {
        if (person != null && person.getPhones() != null && person.getPhones().size() > 0) {
            for (PhoneInfo p : person.getPhones()) {
                if (matchesCountryCode(p)) {
                    otherPhone = p;
                    return p.getPhoneNumber();
                }
            }
        }
        return null;
    }

    /**
     * Looks up the phone's country by id in countries and tests the number against that country's
     * phone code: with code "+44", "+441234567890" matches and "+11234567890" does not. A phone
     * whose country id is absent from the list never matches.
     */
    private boolean matchesCountryCode(PhoneInfo p) {
        long countryId = p.getCountryId();
        Country country = null;
        for (Country c : countries) {
            if (c.getCountryId() == countryId) {
                country = c;
                break;
            }
        }
        if (country == null) return false;
        String prefix = country.getPhoneCode();

        return p.getPhoneNumber().startsWith(prefix);
    }

    /**
     * Finds the country and local number of the person's phone for the caller. The first load
     * passes needList true, so a readable cached list is used even when stale; onComplete fires
     * only when no usable cache exists and the network fails, and it then asks again with needList
     * false. A successful retry is routed into the first callback's onSuccess so the same matching
     * runs, and a second failure ends in callback.onComplete.
     */
    protected void detectCountry(final CountryCodeCallback callback) {
        loadCountries(new CountryListCallback() {
            @Override
            public void onSuccess(ArrayList<Country> countries) {
                // Searches only when no phone was chosen earlier; the search can still leave
                // otherPhone null, and then the caller receives a null country and an empty
                // number.
                if (otherPhone == null) findPhoneWithCountryCode();

                String localPhone = otherPhone == null ? "" : stripCountryPrefix(otherPhone);

                // The country comes from otherPhone's id; if that id is absent from countries the
                // country stays null and localPhone is empty too, because stripCountryPrefix
                // returns an empty string for an unknown country.
                Country country = null;
                if (otherPhone != null) {
                    for (Country c : CarDataCache.this.countries) {
                        if (otherPhone.getCountryId() == c.getCountryId()) {
                            country = c;
                            break;
                        }
                    }
                }
                callback.onSuccess(country, localPhone);
            }

            @Override
            public void onComplete() {
                // Keeps a reference to this outer callback so a result from the retry passes
                // through the same matching code above.
                final CountryListCallback firstLoad = this;
                loadCountries(new CountryListCallback() {
                    @Override
                    public void onSuccess(ArrayList<Country> countries) {
                        firstLoad.onSuccess(countries);
                    }

                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }
                }, false);
            }
        }, true);
    }

    /**
     * Cuts off as many leading characters as the phone code of the phone's country has: for code
     * "+44", "+441234567890" becomes "1234567890". It cuts by length only, so it relies on the
     * number beginning with that code, which findPhoneWithCountryCode checks for the phone it
     * selects. Returns an empty string when the country id is not in countries.
     */
    private String stripCountryPrefix(PhoneInfo p) {
        long countryId = p.getCountryId();
        Country country = null;
        for (Country c : countries) {
            if (c.getCountryId() == countryId) {
                country = c;
                break;
            }
        }
        if (country == null) return "";
        String prefix = country.getPhoneCode();

        return p.getPhoneNumber().substring(prefix.length());
    }

    /**
     * Builds a new UserProfile from person and stores it through profileStore, also keeping it in
     * lastProfile; person must be set. The login and nickname fields receive the person's first
     * and last names, as empty strings when missing, while the last-name field receives a
     * formatted phone number chosen below.
     */
    protected void saveProfile() {
        UserProfile profile = new UserProfile();
        profile.setProfileId(person.getPersonId());
        profile.setLogin(getFirstName());
        profile.setNickname(getLastName());
        profile.setFirstName(person.getFirstName());
        String firstChoice = null;

        // Phones are sorted into three groups, and only phones whose country id appears in
        // countries take part: a verified default phone becomes firstChoice, with a later one
        // replacing an earlier one; other verified phones go to postAccept and unverified ones go
        // to retryMessage.
        ArrayList<String> postAccept = new ArrayList<>();
        ArrayList<String> retryMessage = new ArrayList<>();

        for (PhoneInfo pi : person.getPhones()) {
            if (countries != null)
                for (Country c : countries) {
                    if (pi.getCountryId() == c.getCountryId()) {
                        String toAdd = pi.getPhoneNumber();
                        if (pi.isVerified()) {
                            if (pi.isDefault()) firstChoice = toAdd;
                            else postAccept.add(toAdd);
                        } else {
                            retryMessage.add(toAdd);
                        }
                    }
                }
        }


        // Selection order is the verified default phone, then the first other verified phone, then
        // the first unverified phone. If no phone qualifies, firstChoice is null,
        // formatPhoneWithCountry finds no stored number equal to it and returns null, and the
        // field is set to null.
        if (firstChoice == null && postAccept.size() > 0) {
            profile.setLastName(formatPhoneWithCountry(postAccept.get(0)));
        } else if (firstChoice == null && retryMessage.size() > 0) {
            profile.setLastName(formatPhoneWithCountry(retryMessage.get(0)));
        } else {
            profile.setLastName(formatPhoneWithCountry(firstChoice));
        }
        // The pending phoneNumber value becomes the picture tag and is cleared, so it applies to
        // one save only; a null, empty or literal "null" value falls back to
        // AvatarUtils.defaultTag for this person id.
        String onClickDrawable = phoneNumber;
        phoneNumber = null;

        if (onClickDrawable == null || onClickDrawable.equals("") || onClickDrawable.equals("null")) {
            onClickDrawable = AvatarUtils.defaultTag(context, person.getPersonId());
        }
        profile.setPictureTag(onClickDrawable);
        profile.setTokens(getTokens());
        profile.setEmail("");
        profileStore.saveProfile(profile);
        lastProfile = profile;
    }

    /**
     * Finds the phone's country id from the person's phone list, where the last equal number wins.
     * When that country is in countries and the number begins with its code, it returns the code,
     * a space and PhoneFormatter's form of the remainder: "+441234567890" with code "+44" becomes
     * "+44 " followed by the formatted "1234567890". Otherwise the input comes back unchanged,
     * null included.
     */
    protected String formatPhoneWithCountry(String phone) {
        long countryId = 0;
        for (PhoneInfo pi : person.getPhones()) {
            if (pi.getPhoneNumber().equals(phone)) {
                countryId = pi.getCountryId();
            }
        }
        // A country id of 0 counts as no match, so such a phone is returned unformatted.
        if (countryId != 0 && countries != null && countries.size() > 0) {
            Country country = null;
            for (Country c : countries) {
                if (c.getCountryId() == countryId) {
                    country = c;
                }
            }
            if (country != null && phone.startsWith(country.getPhoneCode())) {
                phone = country.getPhoneCode() + " " + PhoneFormatter.format(phone.substring(country.getPhoneCode().length()), countryId);
            }
        }
        return phone;
    }

    /**
     * Updates the profile already stored for the current person instead of creating one. The last
     * stored entry with the same id receives fresh login, nickname, tokens and display phone,
     * chosen by the same rules as saveProfile, and then the store is persisted. The picture tag
     * and first name stay as they were, and nothing happens when no stored profile matches.
     */
    @Override
    protected void onProfileChanged() {
        UserProfile profile = null;
        List<UserProfile> tmp = profileStore.getProfiles2();
        for (UserProfile tm : tmp) {
            if (tm.getProfileId() == person.getPersonId()) profile = tm;
        }
        if (profile != null) {
            profile.setLogin(getFirstName());
            profile.setNickname(getLastName());
            profile.setTokens(getTokens());

            String firstChoice = null;

            ArrayList<String> postAccept = new ArrayList<>();
            ArrayList<String> retryMessage = new ArrayList<>();

            for (PhoneInfo pi : person.getPhones()) {
                if (countries != null)
                    for (Country c : countries) {
                        if (pi.getCountryId() == c.getCountryId()) {
                            String toAdd = pi.getPhoneNumber();
                            if (pi.isVerified()) {
                                if (pi.isDefault()) firstChoice = toAdd;
                                else postAccept.add(toAdd);
                            } else {
                                retryMessage.add(toAdd);
                            }
                        }
                    }
            }

            if (firstChoice == null && postAccept.size() > 0) {
                profile.setLastName(formatPhoneWithCountry(postAccept.get(0)));
            } else if (firstChoice == null && retryMessage.size() > 0) {
                profile.setLastName(formatPhoneWithCountry(retryMessage.get(0)));
            } else {
                profile.setLastName(formatPhoneWithCountry(firstChoice));
            }

            profileStore.persistProfiles();
        }
    }

    /**
     * Marks all six reference caches stale but keeps their data, so loadCountries asks the network
     * before it uses the stored country list and can still fall back to it. commit writes
     * synchronously, so the flags are cleared before this method returns.
     */
    @Override
    protected void invalidateCaches() {
        SharedPreferences sp = context.getSharedPreferences("cachePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("cacheCountryIsFresh", false);
        spe.putBoolean("cacheBrandIsFresh", false);
        spe.putBoolean("cacheModelIsFresh", false);
        spe.putBoolean("cacheModelLineIsFresh", false);
        spe.putBoolean("cacheRegnumMaskIsFresh", false);
        spe.putBoolean("cacheColorIsFresh", false);
        spe.commit();
    }

    /**
     * Delivers the country list from the "cacheCountryList" JSON or from the network and sets
     * countries in both cases. A cache counts only when it is neither empty nor "[]". With the
     * fresh flag set, or with needList true, the cache answers at once and no request is made;
     * otherwise the network is tried, and a stale cache serves as the fallback. Example: needList
     * false, a stale cache and a network failure return the stale list through onSuccess.
     */
    protected void loadCountries(final CountryListCallback callback, final boolean needList) {
        SharedPreferences sp = context.getSharedPreferences("cachePrefs", Context.MODE_PRIVATE);
        final String cachedList = sp.getString("cacheCountryList", "");

        final boolean isFresh = sp.getBoolean("cacheCountryIsFresh", false);
        final boolean hasCache = !cachedList.equals("") && !cachedList.equals("[]");
        // the stale cache is only a fallback if it was not already tried above
        boolean fallback = false;

        ArrayList<Country> gotList = new ArrayList<>();

        // If parsing throws, control falls through to the network request with fallback still
        // false, so the unreadable cache is not tried a second time.
        if (hasCache && (isFresh || needList)) {
            try {
                Gson g = new GsonBuilder().create();
                Type modelListType = new TypeToken<ArrayList<Country>>() {
                }.getType();
                gotList = g.fromJson(cachedList, modelListType);
                // The parsed list replaces countries before the caller is notified, so lookups
                // made inside onSuccess already see it.
                countries = gotList;
                callback.onSuccess(gotList);
                return;
            } catch (Exception ignore) {
            }
        } else {
            fallback = hasCache;
        }
        final boolean cachedFallback = fallback;

        getCountryList(new CountryListCallback() {
            @Override
            public void onSuccess(ArrayList<Country> gotList) {
                // A null or empty response is handled as a failure, so an empty list never
                // overwrites countries or the stored cache.
                if (gotList != null && gotList.size() > 0) {
                    CarDataCache.this.countries = gotList;
                    // saveCountryList writes in the background and sets the fresh flag, so the
                    // next call with needList false reads the cache without a request.
                    saveCountryList();
                    callback.onSuccess(gotList);
                } else {
                    onComplete();
                }
            }

            @Override
            public void onComplete() {
                // Without a stale cache to fall back on, the caller learns of the failure only
                // through onComplete; with one, the cache is parsed here, and a parse error also
                // ends in onComplete.
                if (!cachedFallback) {
                    callback.onComplete();
                } else {
                    try {
                        Gson g = new GsonBuilder().create();
                        Type modelListType = new TypeToken<ArrayList<Country>>() {
                        }.getType();
                        ArrayList<Country> gotList = g.fromJson(cachedList, modelListType);
                        CarDataCache.this.countries = gotList;
                        callback.onSuccess(gotList);
                    } catch (Exception ignore) {
                        callback.onComplete();
                    }
                }
            }
        });
    }


    /**
     * Always asks the network first and caches per country under a key such as
     * "cacheCitiesOfCountry7" for country 7. The cached JSON is read before the request, so the
     * fallback is the value stored when the call began. It is used only when the response is null,
     * empty or failed and the cache is neither empty nor "[]". No freshness flag is involved, and
     * the list is not kept in a field.
     */
    protected void loadCities(final long countryId, final CityListCallback callback) {
        final SharedPreferences sp = context.getSharedPreferences("cachePrefs", Context.MODE_PRIVATE);
        final String cache = sp.getString("cacheCitiesOfCountry" + countryId, "");
        getCityList(countryId, new CityListCallback() {
            @Override
            public void onSuccess(final ArrayList<City> gotList) {
                if (gotList != null && gotList.size() > 0) {
                    // The list is written to preferences by a background task, and onSuccess is
                    // called without waiting for that write to finish.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Gson g = new GsonBuilder().create();
                            String citiesOfCountry = g.toJson(gotList);
                            SharedPreferences.Editor spe = sp.edit();
                            spe.putString("cacheCitiesOfCountry" + countryId, citiesOfCountry);
                            spe.commit();
                            return null;
                        }
                    }.execute();
                    callback.onSuccess(gotList);
                } else {
                    onComplete();
                }
            }

            @Override
            public void onComplete() {
                boolean cachedFallback = !cache.equals("") && !cache.equals("[]");
                if (cachedFallback) {
                    try {
                        Gson g = new GsonBuilder().create();
                        Type modelListType = new TypeToken<ArrayList<City>>() {
                        }.getType();
                        ArrayList<City> gotCities = g.fromJson(cache, modelListType);
                        callback.onSuccess(gotCities);
                    } catch (Exception ignore) {
                        callback.onComplete();
                    }
                } else {
                    callback.onComplete();
                }
            }
        });
    }


    /**
     * Serializes countries to JSON on a background task and sets the fresh flag in the same
     * commit. The list is read when the task runs, not when this method is called, and a null list
     * is saved as "[]", which loadCountries later treats as no cache. The synchronized modifier
     * covers only starting the task, not the write.
     */
    protected synchronized void saveCountryList() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences sp = context.getSharedPreferences("cachePrefs", Context.MODE_PRIVATE);
                Gson g = new GsonBuilder().create();
                ArrayList<Country> listToSave = new ArrayList<>();
                if (countries != null) listToSave.addAll(countries);
                String countryList = g.toJson(listToSave);

                SharedPreferences.Editor spe = sp.edit();
                spe.putString("cacheCountryList", countryList);
                spe.putBoolean("cacheCountryIsFresh", true);
                spe.commit();
                return null;
            }
        }.execute();
    }


    /**
     * Builds the per-image part of a preference key from the image type and id: Avatar with id 42
     * gives "avatar_42". A type not listed in the switch leaves the prefix null, which string
     * concatenation turns into "null_42".
     */
    protected String imageKey(ImageType type, long itemId) {
        String keyPrefix = null;
        switch (type) {
            case Avatar:
                keyPrefix = "avatar";
                break;
            case CarFrontLeft:
                keyPrefix = "carFrontLeft";
                break;
            case CarBackRight:
                keyPrefix = "carBackRight";
                break;
            case CarFrontSeat:
                keyPrefix = "carFrontSeat";
                break;
            case CarBackSeat:
                keyPrefix = "carBackSeat";
                break;
        }
        return keyPrefix + "_" + itemId;
    }

    /**
     * Reads the stored signature for one image under "cacheImageSignature_" plus imageKey, such as
     * "cacheImageSignature_avatar_42"; returns null when saveImageSignature has never written that
     * key.
     */
    protected String getImageSignature(ImageType type, long itemId) {
        String key = "cacheImageSignature_" + imageKey(type, itemId);
        SharedPreferences sp = context.getSharedPreferences("cachePrefs", Context.MODE_PRIVATE);
        return sp.getString(key, null);
    }


    /**
     * Stores tag under the same key that getImageSignature reads, built from the image's own type
     * and id, and commits synchronously so an immediate read sees it.
     */
    protected void saveImageSignature(ImageInfo imageInfo, String tag) {
        String key = "cacheImageSignature_" + imageKey(imageInfo.getImageType(), imageInfo.getId());

        SharedPreferences sp = context.getSharedPreferences("cachePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(key, tag);
        spe.commit();
    }

    /**
     * Copies the editable personal fields of person into a new PersonInfo for a profile update,
     * without phones or ids; returns null when no person is loaded. uploadPicture changes the
     * picture tag on this copy, not on person.
     */
    protected PersonInfo buildProfileRequest() {
        if (person == null) return null;
        PersonInfo profileRequest = new PersonInfo();
        profileRequest.setFirstName(person.getFirstName());
        profileRequest.setMiddleName(person.getMiddleName());
        profileRequest.setLastName(person.getLastName());
        profileRequest.setGender(person.getGender());
        profileRequest.setLanguageId(person.getLanguageId());
        profileRequest.setBirthDate(person.getBirthDate());
        profileRequest.setProfilePictureTag(person.getProfilePictureTag());

        return profileRequest;
    }

    /**
     * Returns the person's first name, or an empty string when there is no person or no first
     * name, so callers never receive null.
     */
    private String getFirstName() {
        String login = "";
        if (person != null) {
            if (person.getFirstName() != null) {
                login += person.getFirstName();
            }
        }
        return login;
    }

    /**
     * Same rule as getFirstName for the last name: an empty string replaces a missing person or
     * name.
     */
    private String getLastName() {
        String name = "";
        if (person != null) {
            if (person.getLastName() != null) {
                name += person.getLastName();
            }
        }
        return name;
    }


    /**
     * Logs in with a password tied to the device: setPasswordByDeviceId supplies a person id
     * through onProgress, and that id is combined with the request's password into a
     * RegisterRequest for loginAndLoadTaxis. A failure of setPasswordByDeviceId arrives as
     * onError. From the later flow, a login error arrives as onFailure and a profile load error as
     * onTimeout, because the FullListCallback's onError and onFailure are forwarded that way.
     */
    protected void login(final LoginRequest loginRequest, final ExtendedListCallback callback) {
        setPasswordByDeviceId(loginRequest, new ProgressLongCallback() {
            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }

            @Override
            public void onProgress(long gotId) {
                RegisterRequest registerRequest = new RegisterRequest();
                registerRequest.setPersonId(gotId);
                registerRequest.setPassword(loginRequest.getPassword());

                loginAndLoadTaxis(registerRequest, new FullListCallback() {

                    @Override
                    public void onError(APIError error) {
                        callback.onFailure(error);
                    }

                    @Override
                    public void onFailure(APIError error) {
                        callback.onTimeout(error);
                    }

                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onSuccess(ArrayList<Country> gotCountries) {
                        callback.onSuccess(gotCountries);
                    }

                    @Override
                    public void onFinish() {
                        callback.onFinish();
                    }

                    @Override
                    public void onSuccess(List<Taxi> gotTaxis) {
                        callback.onSuccess(gotTaxis);
                    }
                });
            }
        });
    }


    /**
     * Stores the city as workCity before checking it, so an unsupported city is kept too. For a
     * city with a non-zero supported value, taxi services are requested for its main city and
     * settlement ids with the selected organization's phone number and savedName; the list goes to
     * onSuccess and a failure to onCancel. A city with supported value 0 gets onComplete without
     * any request.
     */
    protected void selectWorkCity(final City selectedCity, final TaxiOnlyCallback callback) {
        workCity = selectedCity;
        if (selectedCity.getSupported() != 0) {
            long cityId = selectedCity.getMainCityId();
            long settlementId = selectedCity.getSettlementId();
            fetchTaxiServices(selectedOrganization.getPhoneNumber(), cityId, settlementId, null, savedName, new TaxiListCallback() {
                @Override
                public void onSuccess(ArrayList<Taxi> gotList) {
                    callback.onSuccess(gotList);
                }

                @Override
                public void onComplete() {
                    callback.onCancel();
                }
            });
        } else {
            callback.onComplete();
        }
    }

    /**
     * Logs in, reloads the profile and continues into resolveTaxiServices only when the profile
     * load ends in its onCancel outcome. A login error arrives as onError, a profile load error as
     * onFailure, and a load that ends in onComplete as onComplete with no taxi step. From the taxi
     * step, taxis or countries go to onSuccess, a failed request goes to onCancel, and
     * resolveCity's onNext outcome goes to onFinish.
     */
    protected void loginAndLoadTaxis(final RegisterRequest registerRequest, final FullListCallback callback) {
        loginAndReload(registerRequest, new ErrorRetryCallback() {
            @Override
            public void onComplete() {
                resolveTaxiServices(new CountryTaxiCallback() {
                    @Override
                    public void onComplete() {
                        callback.onCancel();
                    }

                    @Override
                    public void onSuccess(ArrayList<Country> countries) {
                        callback.onSuccess(countries);
                    }

                    @Override
                    public void onCancel() {
                        callback.onFinish();
                    }

                    @Override
                    public void onSuccess(List<Taxi> gotTaxis) {
                        callback.onSuccess(gotTaxis);
                    }
                });
            }

            @Override
            public void onCancel() {
                callback.onComplete();
            }

            @Override
            public void onError(APIError error) {
                callback.onFailure(error);
            }

            @Override
            public void onFailure(APIError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Saves the tokens from the login, then calls loadProfile with true and rewrites the stored
     * profile through saveProfile whichever non-error way the load ends. The load's onComplete is
     * passed on as onCancel and its onCancel as onComplete; a load error becomes onError and a
     * login error becomes onFailure.
     */
    private void loginAndReload(final RegisterRequest registerRequest, final ErrorRetryCallback callback) {
        loginAndSaveTokens(registerRequest, new RegisterCallback() {
            @Override
            public void onComplete() {
                CarDataCache.this.loadProfile(true, new LoadCallback() {
                    @Override
                    public void onError(APIError error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onComplete() {
                        CarDataCache.this.saveProfile();
                        callback.onCancel();
                    }

                    @Override
                    public void onCancel() {
                        CarDataCache.this.saveProfile();
                        callback.onComplete();
                    }
                });
            }

            @Override
            public void onError(APIError error) {
                callback.onFailure(error);
            }
        });
    }


    /**
     * Reloads the profile and, when the load ends in onCancel, resolves taxi services with the
     * same mapping as loginAndLoadTaxis: taxis or countries to onSuccess, a failed request to
     * onCancel, the onNext outcome to onFinish. A load that ends in onComplete finishes the flow
     * as onComplete, and a load error goes to onError. The stored profile is not rewritten here.
     */
    protected void loadTaxiOrCountries(final CountryTaxiErrorCallback callback) {
        loadProfile(true, new LoadCallback() {
            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onCancel() {
                resolveTaxiServices(new CountryTaxiCallback() {
                    @Override
                    public void onComplete() {
                        callback.onCancel();
                    }

                    @Override
                    public void onSuccess(ArrayList<Country> countries) {
                        callback.onSuccess(countries);
                    }

                    @Override
                    public void onCancel() {
                        callback.onFinish();
                    }

                    @Override
                    public void onSuccess(List<Taxi> gotTaxis) {
                        callback.onSuccess(gotTaxis);
                    }
                });
            }
        });
    }

    /**
     * Confirms the phone with the code, reloads the profile and, if the load ends in onCancel,
     * resolves taxi services with the same mapping as loadTaxiOrCountries. A confirmation error
     * reaches onError and a profile load error reaches onFailure; the stored profile is not
     * rewritten.
     */
    protected void verifyCode(final VerifyCodeRequest verifyCodeRequest, final CountryTaxiFullCallback callback) {
        verifyCodeAndReload(verifyCodeRequest, new ServiceCallback() {
            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }

            @Override
            public void onFailure(APIError error) {
                callback.onFailure(error);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onCancel() {
                resolveTaxiServices(new CountryTaxiCallback() {
                    @Override
                    public void onComplete() {
                        callback.onCancel();
                    }

                    @Override
                    public void onSuccess(ArrayList<Country> countries) {
                        callback.onSuccess(countries);
                    }

                    @Override
                    public void onCancel() {
                        callback.onFinish();
                    }

                    @Override
                    public void onSuccess(List<Taxi> gotTaxis) {
                        callback.onSuccess(gotTaxis);
                    }
                });
            }
        });
    }

    /**
     * Chains confirmPhone and loadProfile and passes the load's onComplete and onCancel through
     * unchanged; the two error methods tell the caller which step failed.
     */
    private void verifyCodeAndReload(final VerifyCodeRequest verifyCodeRequest, final ServiceCallback callback) {
        confirmPhone(verifyCodeRequest, new OrderCallback() {
            @Override
            public void onComplete() {
                CarDataCache.this.loadProfile(true, new LoadCallback() {
                    @Override
                    public void onError(APIError error) {
                        callback.onFailure(error);
                    }

                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                });
            }

            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Lets resolveCity choose the next step and then reports one result. On onStart it fetches
     * taxi services for homeCity with the selected organization's phone number and savedName, so
     * both fields must be set by then. On onNext it reports onCancel without a request. On
     * onFinish it loads countries with needList false, so a fresh cache or a network list is
     * preferred. A failed taxi or country request is reported as onComplete.
     */
    private void resolveTaxiServices(final CountryTaxiCallback callback) {
        resolveCity(new StepCallback() {
            @Override
            public void onStart() {
                String organizationId = selectedOrganization.getPhoneNumber();
                long cityId = homeCity.getMainCityId();
                long settlementId = homeCity.getSettlementId();

                fetchTaxiServices(organizationId, cityId, settlementId, null, savedName, new TaxiListCallback() {
                    @Override
                    public void onSuccess(ArrayList<Taxi> gotList) {
                        callback.onSuccess(gotList);
                    }

                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }
                });
            }

            @Override
            public void onNext() {
                callback.onCancel();
            }

            @Override
            public void onFinish() {
                loadCountries(new CountryListCallback() {
                    @Override
                    public void onSuccess(ArrayList<Country> countries) {
                        callback.onSuccess(countries);
                    }

                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }
                }, false);
            }
        }, false);
    }

    /**
     * Registers and saves tokens, applies smsCode through useRefcode, then reloads the profile and
     * calls saveProfile on either non-error outcome. Each step has its own error method:
     * registration errors arrive as onTimeout, useRefcode errors as onFailure and profile load
     * errors as onError. The load's onComplete is passed on as onCancel and its onCancel as
     * onComplete.
     */
    private void confirmSignUp(final SignUpRequest signUpRequest, final String smsCode, final CheckoutCallback callback) {
        registerAndSaveTokens(signUpRequest, new RefreshCallback() {
            @Override
            public void onComplete() {
                CarDataCache.this.useRefcode(smsCode, true, new DismissCallback() {
                    @Override
                    public void onComplete() {
                        CarDataCache.this.loadProfile(true, new LoadCallback() {
                            @Override
                            public void onError(APIError error) {
                                callback.onError(error);
                            }

                            @Override
                            public void onComplete() {
                                CarDataCache.this.saveProfile();
                                callback.onCancel();
                            }

                            @Override
                            public void onCancel() {
                                CarDataCache.this.saveProfile();
                                callback.onComplete();
                            }
                        });
                    }

                    @Override
                    public void onError(APIError error) {
                        callback.onFailure(error);
                    }
                });
            }

            @Override
            public void onError(APIError error) {
                callback.onTimeout(error);
            }
        });
    }

    /**
     * Entry point for sign-up with an SMS code; forwards each outcome of confirmSignUp to the
     * caller unchanged.
     */
    protected void signUpWithCode(final SignUpRequest signUpRequest, String smsCode, final CheckoutCallback callback) {
        confirmSignUp(signUpRequest, smsCode, new CheckoutCallback() {

            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }

            @Override
            public void onFailure(APIError error) {
                callback.onFailure(error);
            }

            @Override
            public void onTimeout(APIError error) {
                callback.onTimeout(error);
            }
        });
    }

    /**
     * Uploads avatars only; for any other image type it returns without calling the callback. The
     * string from getPersonAvatarUploadUrl is passed to uploadFile, and the resulting message is
     * both reported through onSuccess and saved as the profile picture tag. The caller therefore
     * gets onSuccess first and a second call later: onComplete if savePersonInfo ends in onCancel,
     * otherwise onCancel. Failures of the URL request or the upload produce onCancel only.
     */
    protected void uploadPicture(ImageType imageType, final File imageFile, final TextCallback callback) {
        switch (imageType) {
            case Avatar:
                getPersonAvatarUploadUrl(new TextErrorCallback() {
                    @Override
                    public void onSuccess(String userId) {

                        uploadFile(userId, imageFile, new MessageCallback() {
                            @Override
                            public void onSuccess(final String message) {
                                callback.onSuccess(message);
                                // The profile is reloaded before the tag is saved, and saveAvatar
                                // runs whatever the reload's outcome, error included.
                                CarDataCache.this.loadProfile(true, new LoadCallback() {

                                    @Override
                                    public void onError(APIError error) {
                                        saveAvatar();
                                    }

                                    @Override
                                    public void onComplete() {
                                        saveAvatar();
                                    }

                                    @Override
                                    public void onCancel() {
                                        saveAvatar();
                                    }

                                    // buildProfileRequest returns null when no person is loaded,
                                    // so this step relies on person being set. Of savePersonInfo's
                                    // outcomes, only onCancel is reported to the caller as
                                    // onComplete.
                                    void saveAvatar() {
                                        PersonInfo p = CarDataCache.this.buildProfileRequest();
                                        p.setProfilePictureTag(message);
                                        CarDataCache.this.savePersonInfo(p, new SyncCallback() {
                                            @Override
                                            public void onError(APIError error) {
                                                callback.onCancel();
                                            }

                                            @Override
                                            public void onFailure(APIError error) {
                                                callback.onCancel();
                                            }

                                            @Override
                                            public void onComplete() {
                                                callback.onCancel();
                                            }

                                            @Override
                                            public void onCancel() {
                                                callback.onComplete();
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onComplete() {
                                callback.onCancel();
                            }
                        });
                    }

                    @Override
                    public void onError(APIError error) {
                        callback.onCancel();
                    }
                });
                break;
            default:
                break;
        }
    }

    // API calls

    protected void addPhoneAndReload(PhoneLanguageCountryRequest request, final ProfileCallback callback) {
        // Adds the phone, then reloads the profile. Both non-error load outcomes are reported as
        // onComplete, and errors from either step arrive as onError, so the caller cannot tell
        // which step failed.
        addPhone(request, new ProfileCallback() {
            @Override
            public void onComplete() {
                loadProfile(true, new LoadCallback() {
                    @Override
                    public void onError(APIError error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }

                    @Override
                    public void onCancel() {
                        callback.onComplete();
                    }
                });
            }

            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Follows the same sequence as addPhoneAndReload for an email address: add it, reload, report
     * either load outcome as onComplete and any error as onError.
     */
    protected void addEmailAndReload(String email, final ConfirmCallback callback) {
        addEmail(email, new ConfirmCallback() {
            @Override
            public void onComplete() {
                loadProfile(true, new LoadCallback() {
                    @Override
                    public void onError(APIError error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }

                    @Override
                    public void onCancel() {
                        callback.onComplete();
                    }
                });
            }

            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Follows the same sequence for removing an email address: delete it, reload, report either
     * load outcome as onComplete and any error as onError.
     */
    protected void deleteEmailAndReload(String email, final CancelCallback callback) {
        deleteEmail(email, new CancelCallback() {
            @Override
            public void onComplete() {
                loadProfile(true, new LoadCallback() {
                    @Override
                    public void onError(APIError error) {
                        callback.onError(error);
                    }

                    @Override
                    public void onComplete() {
                        callback.onComplete();
                    }

                    @Override
                    public void onCancel() {
                        callback.onComplete();
                    }
                });
            }

            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Sends the changed person fields and reloads the profile. In every load outcome it calls
     * onProfileChanged before reporting, so the stored profile follows whatever person now holds,
     * even after a load error. A send error arrives as onError with no reload; the load's error,
     * onComplete and onCancel map to onFailure, onComplete and onCancel.
     */
    protected void savePersonInfo(PersonInfo request, final SyncCallback callback) {
        putPersonInfo(request, new PasswordCallback() {

            @Override
            public void onComplete() {
                loadProfile(true, new LoadCallback() {
                    @Override
                    public void onError(APIError error) {
                        CarDataCache.this.onProfileChanged();
                        callback.onFailure(error);
                    }

                    @Override
                    public void onComplete() {
                        CarDataCache.this.onProfileChanged();
                        callback.onComplete();
                    }

                    @Override
                    public void onCancel() {
                        CarDataCache.this.onProfileChanged();
                        callback.onCancel();
                    }
                });
            }

            @Override
            public void onError(APIError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Turns a device id into a local phone number and its country. The server returns the full
     * number and a value named defaultCityId, which is compared with country ids from
     * loadCountries called with needList true, so a cached list is used without a request when one
     * exists. If several countries match, the last one wins.
     */
    protected void resolvePhoneAndCountry(String deviceId, final CountryTextCallback callback) {
        getPhoneByDeviceId(deviceId, new TimedTextCallback() {
            @Override
            public void onSuccess(final String phonePlusCode, final long defaultCityId) {

                loadCountries(new CountryListCallback() {
                    @Override
                    public void onSuccess(ArrayList<Country> countries) {
                        Country targetCountry = null;
                        for (Country c : countries) {
                            if (c.getCountryId() == defaultCityId) {
                                targetCountry = c;
                            }
                        }
                        // Rejects a missing country, number or phone code, and a code at least as
                        // long as the number, so at least one character remains once the code is
                        // cut off by its length. Example: "+441234567890" with code "+44" yields
                        // "1234567890".
                        if (targetCountry == null || phonePlusCode == null
                                || targetCountry.getPhoneCode() == null
                                || targetCountry.getPhoneCode().length() >= phonePlusCode.length()) {
                            callback.onFailure(new APIError("getPhoneAndCountryByDeviceIdPure else"));
                            return;
                        }
                        String phoneCode = targetCountry.getPhoneCode();
                        String phonePure = phonePlusCode.substring(phoneCode.length());
                        callback.onSuccess(phonePure, targetCountry);
                    }

                    @Override
                    public void onComplete() {
                        // A failed country load is reported as onFailure with an APIError, while
                        // onError carries only errors from getPhoneByDeviceId.
                        callback.onFailure(new APIError("getPhoneAndCountryByDeviceIdPure onGetCountryListFailure"));
                    }
                }, true);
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



}
