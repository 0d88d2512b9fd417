/*
 * Shows the splash screen for five seconds, makes sure location and storage permissions are
 * granted, then decides which screen the passenger sees next. After the delay, if the three
 * permissions are granted it calls proceedToNextScreen. Otherwise it asks for them once per
 * process and carries on from onRequestPermissionsResult. proceedToNextScreen fetches countries
 * and, based on stored preferences, either loads the user context or restores a session with the
 * older profile. When the user is authorized, loadUserContext chooses a default taxi from the
 * fetched list, saves it as the device profile and connects the network manager with it.
 */
package est.taxi.android.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import app.auth.Inner.model.APIError;
import app.auth.Responses.City;
import app.auth.Responses.Country;
import app.auth.Responses.Taxi;
import est.auth.callback.CountryListCallback;
import est.auth.callback.CountryTaxiFinishCallback;
import est.auth.callback.ErrorTextStepCallback;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.log.Logger;
import est.taxi.android.network.socket_requests.PsgrSetDefaultTaxi;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry screen of the passenger flow; it keeps the side menu disabled while it is shown.
 */
public class SplashFragment extends BaseSearchFragment {
    /**
     * Set in onViewCreated and used only as the Snackbar anchor, so it stays null until the view
     * exists.
     */
    private View rootView;

    /**
     * Text of the Snackbar shown when permissions stay denied and no rationale is due.
     */
    protected String permissionRationale = "Необходимо разрешение на определение местоположения и доступ к памяти";
    /**
     * Shown as a Toast right after the app settings screen is opened from the Snackbar action.
     */
    protected String permissionDeniedMessage = "Откройте Разрешения и разрешите определение местоположения и доступ к памяти";
    /**
     * Used both for the runtime permission request and for the settings activity launch;
     * onRequestPermissionsResult does not compare it.
     */
    private int permissionRequestCode = 125;

    /**
     * Static, so it outlives this fragment instance and a recreated splash does not prompt again
     * in the same process.
     */
    public static boolean permissionPromptShown = false;
    /**
     * Only runs the delayed splash task; onDestroyView clears its queue.
     */
    private final Handler handler = new Handler();

    /**
     * Each outcome of restoreSession is only logged; navigation does not depend on it.
     */
    private final ErrorTextStepCallback sessionRestored = new ErrorTextStepCallback() {
        @Override
        public void onSuccess(String accessToken) {
            Logger.debug("splash", "session restored");
        }

        @Override
        public void onError(APIError error) {
            Logger.debug("splash", "session not restored");
        }

        @Override
        public void onFailure(APIError error) {
            Logger.debug("splash", "session not restored");
        }
    };

    public static SplashFragment newInstance(){
        return new SplashFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_splash_new, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Waits 5000 ms before any permission check or network call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.logDiagnosticDebug("post");
                if (hasAllPermissions()) {
                    proceedToNextScreen();
                } else {
                    if (!permissionPromptShown) {
                        // Set before the request is posted, so a second run of this task skips the
                        // prompt even if the dialog has not appeared yet.
                        permissionPromptShown = true;
                        getAct().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestAppPermissions();
                            }
                        });
                    }
                }
            }
        }, 5000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending 5-second task, so it cannot call getAct() or start navigation after
        // the view is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Every path starts with fetchCountries; the country list itself is ignored here and only
     * triggers the next step, while onInit reports a connection error instead.
     */
    private void proceedToNextScreen() {
        App.instance.getAuthClient().fetchCountries(new CountryListCallback() {
            @Override
            public void onCountries(ArrayList<Country> arCountries) {
                // On the branch where this preference call returns true, an empty profile or
                // profile type 1 leads to loadUserContext and marks the profile activated. Any
                // other stored profile is marked not activated, and the session is restored with a
                // null-taxi connection.
                if (App.instance.preferences.consumeFirstRocketShow()) {
                    PassengerProfile p = App.instance.preferences.getDeviceProfile();
                    if (p.isEmpty() || p.getProfileType() == 1) {
                        Logger.debug("splash f", "no profile ore intro");
                        loadUserContext();
                        App.instance.preferences.setDeviceProfileActivated(true);
                    } else {
                        Logger.debug("splash f", "has old profile");
                        getAct().hideProgress();
                        App.instance.networkManager.connect(null, false);

                        App.instance.preferences.setDeviceProfileActivated(false);
                        App.instance.getAuthClient().restoreSession(sessionRestored);
                    }
                } else {
                    // On other runs only the stored activated flag decides between the two paths
                    // above.
                    if (App.instance.preferences.isDeviceProfileActivated()) {
                        Logger.debug("splash", "has new profile");
                        loadUserContext();
                    } else {
                        Logger.debug("splash", "has old profile");
                        getAct().hideProgress();
                        App.instance.networkManager.connect(null, false);

                        App.instance.getAuthClient().restoreSession(sessionRestored);
                    }
                }

            }

            @Override
            public void onInit() {
                // Connection error shown with code 2 and true, the same call used when
                // loadUserContext fails.
                getAct().showConnectionError(2, true);
            }
        });
    }

    /**
     * Unauthorized users go straight to the root fragment. Authorized users get
     * fetchTaxisOrCountries, whose callbacks cover errors, partial and full context, country
     * selection and the taxi list.
     */
    private void loadUserContext() {
        if (App.instance.getAuthClient().isAuthorized()) {
            App.instance.getAuthClient().fetchTaxisOrCountries(new CountryTaxiFinishCallback() {
                @Override
                public void onError(APIError error) {
                    Logger.logDiagnosticVerbose("onCannotGetContext()");
                    getAct().showConnectionError(2, true);
                }

                @Override
                public void onStart() {
                    Logger.logDiagnosticVerbose("onGetIncompleteContext()");
                    getAct().hideProgress();
                    App.instance.networkManager.connect(null, true);
                    getAct().postToggleSideMenuDelayed(800);
                }

                @Override
                public void onFinish() {
                    Logger.logDiagnosticVerbose("onGetFullContext()");
                    getAct().hideProgress();
                    App.instance.networkManager.connect(null, true);
                    getAct().postToggleSideMenuDelayed(800);
                }

                @Override
                public void onCountries(ArrayList<Country> arCountries) {
                    Logger.logDiagnosticVerbose("onCurrentCityIdentificationFailure()");
                    // The country list received here is passed to the selection screen, unlike in
                    // proceedToNextScreen.
                    getAct().showSelectCountry(arCountries, false, true);
                }

                @Override
                public void onDone() {
                    Logger.logDiagnosticVerbose("onCurrentCityIsNotSupported()");
                    getAct().hideProgress();
                    getAct().postToggleSideMenuDelayed(800);
                }

                @Override
                public void onTaxis(List<Taxi> taxiServicesList) {
                    Logger.logDiagnosticVerbose("onGetTaxiServices()");

                    // Animates the progress overlay to 100 over 700 before a taxi is chosen.
                    getAct().getProgressOverlay().animateTo(100, 700);

                    // The loop does not stop at the first match, so the last entry flagged 1 wins:
                    // flags [0, 1, 1] pick the third taxi.
                    Taxi defTaxi = null;
                    for (Taxi entry : taxiServicesList) {
                        if (entry.getIsDefault() == 1) {
                            defTaxi = entry;
                        }
                    }

                    // A single taxi becomes the default even without the flag.
                    if (defTaxi == null && taxiServicesList.size() == 1) {
                        defTaxi = taxiServicesList.get(0);
                    }

                    // After the two steps above, defTaxi is null when the list is empty or holds
                    // several taxis with none flagged.
                    if (defTaxi == null) {
                        // An empty list is only logged; no screen change follows here.
                        if (taxiServicesList.size() == 0) {
                            Logger.logDiagnosticVerbose("onGetTaxiServices() -> taxiServicesList.size() == 0");
                        } else if (taxiServicesList.size() == 1) {
                            City city = App.instance.getAuthClient().getCurrentCity();
                            if (city != null) {
                                App.instance.getAuthClient().setCity(city);
                            }

                            PassengerProfile psgrProfile = new PassengerProfile(taxiServicesList.get(0));
                            psgrProfile.setProfileType(2);

                            App.instance.preferences.setDeviceProfile(psgrProfile);

                            getAct().hideProgress();

                            App.instance.networkManager.connect(taxiServicesList.get(0), true);

                            Bundle psgrSetDefTaxi = new Bundle();
                            // The request carries the main city id and the taxi id, and the bundle
                            // passes the request and its handler under the two keys the network
                            // manager reads.
                            PsgrSetDefaultTaxi req = new PsgrSetDefaultTaxi(city.getMainCityId(), taxiServicesList.get(0).getTaxiId());
                            psgrSetDefTaxi.putSerializable("est.REQUEST_OBJECT", req);
                            psgrSetDefTaxi.putSerializable("est.REQUEST_HANDLER", new PsgrSetDefaultTaxi.Handler());
                            App.instance.networkManager.sendRequest(req, null, psgrSetDefTaxi);
                        } else if (taxiServicesList.size() > 1) {
                            // The list is copied into an ArrayList for the taxi chooser, and the
                            // loader is hidden before the chooser is shown.
                            ArrayList<Taxi> taxiServicesInCurrentCityList = new ArrayList<Taxi>(taxiServicesList);

                            hideLoader();
                            getAct().showSelectTaxiService(taxiServicesInCurrentCityList, null, -1, true);
                        }
                    } else {
                        // The current city is written back only when one is known.
                        City city = App.instance.getAuthClient().getCurrentCity();
                        if (city != null) {
                            App.instance.getAuthClient().setCity(city);
                        }

                        // The profile is built from the chosen taxi with type 2, so on a later
                        // first-run check it is not handled like an empty or type 1 profile.
                        PassengerProfile psgrProfile = new PassengerProfile(defTaxi);
                        psgrProfile.setProfileType(2);

                        App.instance.preferences.setDeviceProfile(psgrProfile);

                        hideLoader();
                        getAct().restoreRootFragment();

                        // Connects only after the profile is saved and the root fragment is
                        // restored, passing the chosen taxi.
                        App.instance.networkManager.connect(defTaxi, true);
                    }
                }
            });
        } else {
            getAct().restoreRootFragment();
            getAct().postToggleSideMenuDelayed(800);
        }
    }

    private boolean hasAllPermissions(){
        // Returns false at the first permission not granted, so all three must be granted for
        // true.
        for (String permission : new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }){
            if(getAct().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    private void requestAppPermissions() {
        String[] PERMISSIONS = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Runtime requests exist only from API 23; on older versions nothing is requested and no
        // result callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(PERMISSIONS, permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //Check for loc and storage permissions
        if( !hasAllPermissions() ){
            // If any of the three needs a rationale, the request is repeated at once.
            if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                requestAppPermissions();
            }else{
                // No rationale is due for any of them, so a Snackbar offers the settings screen
                // instead.
                if(rootView != null){
                    Snackbar.make(rootView, permissionRationale, Snackbar.LENGTH_LONG)
                            .setAction("НАСТРОЙКИ", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openAppSettings();
                                    Toast.makeText(getAct(), permissionDeniedMessage , Toast.LENGTH_LONG).show();
                                }
                            }).show();
                }
                // Navigation continues even while permissions are still missing.
                proceedToNextScreen();
            }
        }else{
            proceedToNextScreen();
        }
    }

    private void openAppSettings(){
        // The package URI opens this app's details page in system settings.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getAct().getPackageName()));

        // Launched from App's current activity rather than from this fragment.
        App.instance.getCurrentActivity().startActivityForResult(i, permissionRequestCode);
    }

    @Override
    public boolean isSideMenuEnabled() {
        return false;
    }

    @Override
    public String getScreenName() {
        // Screen name reported for this fragment.
        return "FSplash";
    }
}
