/*
 * Hosts the passenger app's screens as fragments inside one activity and routes between them
 * through showFragment, which either replaces the current screen or pushes a new one. onCreate
 * wires the auth client's progress callbacks to a spinner, builds the side menu, status bar,
 * keyboard and location helpers, shows the splash screen and loads country data in the background.
 * Numeric events reach handleEvent, which runs them on the main handler. Depending on the code it
 * restores the session, starts a 2-second order-polling loop, refreshes the menu counters or looks
 * up the country for the stored location, and it then forwards most events to the top fragment.
 * The back key steps through the keyboard, the back stack, the side menu, the dialog and a
 * double-press exit.
 */
package est.taxi.android;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.auth.Inner.model.APIError;
import app.auth.Inner.model.CountryOraInfo;
import app.auth.Responses.City;
import app.auth.Responses.Country;
import app.auth.Responses.CreditCard;
import app.auth.Responses.PersonFind;
import app.auth.Responses.Taxi;
import est.auth.callback.CardListCallback;
import est.auth.callback.CountryErrorCallback;
import est.auth.callback.CountryListCallback;
import est.auth.callback.ErrorTextStepCallback;
import est.auth.callback.ModelCallback;
import est.auth.callback.StartFinishCallback;
import est.gui.controls.CirclePointer;
import est.gui.controls.RoundImageButton;
import est.gui.controls.WidthAnimator;
import est.gui.overlay.SoftKeyboard;
import est.taxi.android.json.HistorycalOrder;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.json.PsgrAccount;
import est.taxi.android.json.PsgrAddr;
import est.taxi.android.json.PsgrCalcCostResult;
import est.taxi.android.json.PsgrSessionParam;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.models.promo.DriverPromoContent;
import est.taxi.android.network.RequestSender;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.state.PassengerState;
import est.taxi.android.ui.BaseActivity;
import est.taxi.android.ui.MenuFragmentFactory;
import est.taxi.android.ui.ScreenMetrics;
import est.taxi.android.ui.SlidingMenuManager;
import est.taxi.android.ui.SlidingMenuManager.SlidingMenuItem;
import est.taxi.android.ui.StandardDialog;
import est.taxi.android.ui.StatusBarManager;
import est.taxi.android.ui.fragments.AddEmailFragment;
import est.taxi.android.ui.fragments.AddPhoneFragment;
import est.taxi.android.ui.fragments.BaseFragment;
import est.taxi.android.ui.fragments.ConfirmPhoneFragment;
import est.taxi.android.ui.fragments.ConnectionErrorFragment;
import est.taxi.android.ui.fragments.CostDetailsFragment;
import est.taxi.android.ui.fragments.CreateOrderCarsOnMapFragment;
import est.taxi.android.ui.fragments.DriverCardPagerFragment;
import est.taxi.android.ui.fragments.FAddCard;
import est.taxi.android.ui.fragments.FDriverCardAboutMeEdit;
import est.taxi.android.ui.fragments.FeedbackFragment;
import est.taxi.android.ui.fragments.FindAddressOnMapFragment;
import est.taxi.android.ui.fragments.HelpFragment;
import est.taxi.android.ui.fragments.HistoryOrderFragment;
import est.taxi.android.ui.fragments.HomeFragment;
import est.taxi.android.ui.fragments.HousesListFragment;
import est.taxi.android.ui.fragments.LetterSendFragment;
import est.taxi.android.ui.fragments.LogoutFragment;
import est.taxi.android.ui.fragments.LoginEmailFragment;
import est.taxi.android.ui.fragments.LoginPasswordFragment;
import est.taxi.android.ui.fragments.OrderParamsFragment;
import est.taxi.android.ui.fragments.OrderStatusParentFragment;
import est.taxi.android.ui.fragments.PasswordRegistrationFragment;
import est.taxi.android.ui.fragments.PhoneNotificationFragment;
import est.taxi.android.ui.fragments.PhotoFragment;
import est.taxi.android.ui.fragments.PreorderTimeFragment;
import est.taxi.android.ui.fragments.QrCodeFragment;
import est.taxi.android.ui.fragments.RecoveryBySmsChangeFragment;
import est.taxi.android.ui.fragments.RecoveryBySmsCodeFragment;
import est.taxi.android.ui.fragments.RecoveryBySmsSendFragment;
import est.taxi.android.ui.fragments.RecoveryBySmsSenderFragment;
import est.taxi.android.ui.fragments.ReferralPagerFragment;
import est.taxi.android.ui.fragments.SelectCityFragment;
import est.taxi.android.ui.fragments.SelectCountryCodeFragment;
import est.taxi.android.ui.fragments.SelectCountryFragment;
import est.taxi.android.ui.fragments.SelectTaxiServiceFragment;
import est.taxi.android.ui.fragments.SetApartmentFragment;
import est.taxi.android.ui.fragments.SettingsPagerFragment;
import est.taxi.android.ui.fragments.SettlementStreetsFragment;
import est.taxi.android.ui.fragments.SplashFragment;
import est.taxi.android.ui.fragments.WaitingForCallFragment;
import est.taxi.android.ui.fragments.WebPageFragment;
import est.taxi.android.ui.fragments.promo.business_cards.BusinessCardListFragment;
import est.taxi.android.ui.fragments.promo.business_cards.BusinessCardSliderFragment;
import est.taxi.android.ui.fragments.promo.business_cards.BusinessCardType;
import est.taxi.android.ui.fragments.promo.landings.LandingContentFragment;
import est.taxi.android.ui.fragments.promo.landings.LandingContentItemFragment;
import est.taxi.android.ui.fragments.promo.landings.LandingListFragment;
import est.taxi.android.utils.AppUtils;
import est.taxi.android.utils.FireBaseAnalyticsSender;
import est.taxi.android.utils.fonts.FontStorage;
import est.taxi.android.utils.location.MultiLocationManager;
import est.taxi.android.utils.receivers.TimeSetReceiver;
import est.taxi.android.utils.tasks.BackgroundTask;
import est.taxi.android.utils.tasks.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class Act extends BaseActivity {
    /**
     * Counts session-restore attempts made for event code 27. Only one attempt is made while it is
     * below 1, and a code-only event 26 sets it back to zero.
     */
    private int refreshAttempts;
    /**
     * Plain flag written by setBusy and read by isBusy. Nothing else in this class reads or
     * changes it.
     */
    private boolean busy;
    /**
     * Created only when both location permissions are granted, in onCreate or
     * onRequestPermissionsResult. The previous instance is stopped before a new one replaces it,
     * and it is stopped again in onDestroy and finish.
     */
    public MultiLocationManager locationHelper;
    private ScreenMetrics screenMetrics;
    private SoftKeyboard keyboard;
    private StandardDialog dialog;
    /**
     * Wraps the progressBar frame. showFragment hides it for every fragment except the splash
     * screen.
     */
    private WidthAnimator progressOverlay;
    private FontStorage fontStorage;
    private StatusBarManager statusBarManager;
    private StatusBarManager.TransparencyListener statusBarListener;
    /**
     * Set to true by updateTopAreaClicked and passed to MenuFragmentFactory. It is never set back
     * to false in this class.
     */
    private boolean topAreaClicked;
    /**
     * True during the 3.5 second window after the first exit back-press. A second press inside the
     * window finishes the activity.
     */
    private boolean exitPending;
    private SlidingMenuManager menu;
    /**
     * Built in onTaxiServicesLoaded and saved as the device profile when event code 33 arrives
     * with it non-null.
     */
    protected PassengerProfile absProfile;
    /**
     * Filled, together with selectedCountry, by the loadCountryInfo callback from the device-id
     * lookup.
     */
    private String countryCode;
    private Country selectedCountry;

    /**
     * Request code for the camera intent started by openCamera, matched again in onActivityResult.
     */
    private static final int CAMERA_REQUEST_CODE = 1888;

    /**
     * Kept as one shared instance so that onPause can cancel every pending toggle posted by
     * postToggleSideMenu or postToggleSideMenuDelayed with a single removeCallbacks.
     */
    private final Runnable toggleSideMenuRunnable = new Runnable() {
        @Override
        public void run() {
            Act.this.toggleSideMenu();
        }
    };

    /**
     * Groups the digits before the decimal separator into threes with spaces and keeps the
     * fraction part as it is. Example: "1234567.89" splits into "1234567" and ".89", spaces go in
     * at indexes 4 and 1 to give "1 234 567", and the result is "1 234 567.89". The placeholder
     * "-" is returned unchanged.
     */
    public static String formatAmount(String value) {
        String start = "-";
        if (value.equals(start)) return value;
        // A '.' takes priority over a ',' wherever each appears. Only the last occurrence of the
        // chosen character splits the value, and -1 means there is no fraction part.
        int c = value.contains(".") ?
                value.lastIndexOf(".") :
                value.contains(",") ? value.lastIndexOf(",") : -1;
        String end = "";
        if (c > -1) {
            end = value.substring(c);
            value = value.substring(0, c);
        }
        int to = 3;
        StringBuilder buffer = new StringBuilder(value);
        int fullLen = value.length();
        // Inserts from the right end towards the left, so each new space lands after the positions
        // still to be processed and does not shift them. Example with "123456": inserts at 3, then
        // at 0, giving " 123 456".
        for (int i = fullLen - to; i >= 0; i = i - to) {
            buffer.insert(i, ' ');
        }
        // The trim removes the leading space that the loop adds at index 0 when the integer part's
        // length is a multiple of 3, for example "123" becomes " 123" and then "123".
        return buffer.toString().trim() + end;
    }

    /**
     * Closes an open menu. Otherwise it asks the base activity to open the menu, and that open
     * depends on the drawer being enabled.
     */
    private void toggleSideMenu() {
        if (isSideMenuOpen()) {
            closeSideMenu();
        } else {
            openSideMenuIfEnabled();
        }
    }

    public SlidingMenuManager getSideMenu() {
        return this.menu;
    }

    /**
     * Returns the content created by the last buildReferralFragment call, or null if that method
     * has not yet run.
     */
    public DriverPromoContent getPromoContent() {
        return this.promoSession;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean on) {
        this.busy = on;
    }

    /**
     * With ACTION_IMAGE_CAPTURE started without an output URI, the camera returns a thumbnail
     * bitmap in the "data" extra, which is shown in a PhotoFragment. Every result, whatever its
     * request code, is then forwarded to the fragment registered under the social-network tag, if
     * that fragment exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            showPhoto((Bitmap) data.getExtras().get("data"));
        }
        Fragment social = getSupportFragmentManager().findFragmentByTag("SocialIntegrationMain.SOCIAL_NETWORK_TAG");
        if (social != null) {
            social.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Picks the taxi service to use. A service marked as default wins, and a single-item list
     * counts as chosen. With a chosen service it saves it as the device profile, connects the
     * network manager to it and restores the root screen. An empty list is only logged and the
     * progress stays visible. Several services with no default open the selection screen, with -1
     * as the required service id, replacing the current screen.
     */
    public void onTaxiServicesLoaded(List<Taxi> list, ArrayList<City> originalList) {
        Taxi cur = null;
        // The loop does not break, so when several services are marked default the last one in the
        // list wins.
        for (Taxi t : list) {
            if (t.getIsDefault() == 1) {
                cur = t;
            }
        }
        if ((cur == null) && (list.size() == 1)) cur = list.get(0);
        if (cur == null) {
            if (list.size() == 0) {
                Logger.verbose("ACT", "onGetTaxiServices() -> taxiServicesList.size() == 0");
            } else if (list.size() == 1) {
                City city = App.instance.getAuthClient().getSelectedCity();
                if (city != null) App.instance.getAuthClient().setCity(city);
                PassengerProfile profile = new PassengerProfile(list.get(0));
                profile.setProfileType(2);
                absProfile = profile;
                hideProgress();
                RequestSender.sendSetDefaultTaxi(this, profile.getCityId(), profile.getTaxiId());
            } else if (list.size() > 1) {
                final ArrayList<Taxi> taxiServices = new ArrayList<>(list);
                hideProgress();
                showSelectTaxiService(taxiServices, originalList, -1, true);
            }
        } else {
            // Re-applies the auth client's selected city before the profile is built and saved, so
            // that the connection and the profile use that city.
            City city = App.instance.getAuthClient().getSelectedCity();
            if (city != null) App.instance.getAuthClient().setCity(city);
            PassengerProfile profile = new PassengerProfile(cur);
            profile.setProfileType(2);
            App.instance.preferences.setDeviceProfile(profile);
            hideProgress();
            App.instance.networkManager.connect(cur, true);
            restoreRootFragment();
        }
    }

    /**
     * Handles the intent that launched the activity. Later intents come through onNewIntent.
     */
    private void processIncomingDeepLink() {
        Intent intent = getIntent();
        handleDeepLinkIntent(intent);
    }

    /**
     * Only ACTION_VIEW intents that carry a data URI are passed to the deep-link handler. Any
     * other intent is ignored.
     */
    private void handleDeepLinkIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action)) {
            if (data != null) {
                App.instance.getDeepLinkOrder().handleDeepLink(data);
            }
        }
    }

    /**
     * The order of setup matters: preferences are loaded before the status bar manager and later
     * screens read them, the splash screen is shown before location work starts, and
     * getScreenMetrics creates one shared metrics object that the status bar and keyboard helpers
     * both use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.instance.setCurrentActivity(this);
        processIncomingDeepLink();
        // Every request the auth client reports as started or finished shows or hides the
        // full-screen spinner.
        App.instance.getAuthClient().setProgressListener(new StartFinishCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onFinish() {
                hideProgress();
            }
        });
        menu = new SlidingMenuManager(this);
        // Only created here. It is registered in onResume and removed in onPause, so menu
        // selections are ignored while the activity is paused.
        menuListener = new SlidingMenuManager.MenuItemListener() {
            @Override
            public void onItemSelected(SlidingMenuItem item) {
                // This menu item launches another app instead of showing a fragment.
                if (item == SlidingMenuItem.EST_DRIVER) {
                    openDriverApp();
                } else {
                    showMenuItem(item);
                }
            }
        };
        App.instance.preferences.load();
        View main = getContentView();
        statusBarManager = new StatusBarManager(this, getWindow(), main, getScreenMetrics());
        // Moves the avatar views down by the status bar height when the bar becomes transparent
        // and moves them back when it stops being transparent. The available and added flags allow
        // exactly one shift in each direction, so repeated enable calls do not add up. Example: a
        // height of 24 and a top margin of 16 give 40 after enabling and 16 again after disabling.
        statusBarListener = new StatusBarManager.TransparencyListener() {

            private boolean added;
            private boolean available = true;
            @Override
            public void onTransparencyEnabled() {
                int dy;
                // A status bar height of zero skips the shift in both directions and leaves the
                // flags untouched.
                if (Act.this.statusBarManager != null && (dy = Act.this.statusBarManager.getStatusBarHeight()) != 0) {
                    if (available) {
                        ImageView ivAvatar = (ImageView) Act.this.findViewById(R.id.ivAvatar);
                        CirclePointer circlePointer = (CirclePointer) Act.this.findViewById(R.id.circlePointer);
                        RoundImageButton ribAvatar = (RoundImageButton) Act.this.findViewById(R.id.ribAvatar);
                        // One LayoutParams object is read from ivAvatar and set on all three
                        // views, so they share the same margins afterwards.
                        ViewGroup.MarginLayoutParams layoutParamsAvatar = (ViewGroup.MarginLayoutParams) ivAvatar.getLayoutParams();
                        layoutParamsAvatar.topMargin += dy;
                        ivAvatar.setLayoutParams(layoutParamsAvatar);
                        circlePointer.setLayoutParams(layoutParamsAvatar);
                        ribAvatar.setLayoutParams(layoutParamsAvatar);

                        available = false;
                        added = true;
                    }
                }
            }

            @Override
            public void onTransparencyDisabled() {
                int dy;
                if (Act.this.statusBarManager != null && (dy = Act.this.statusBarManager.getStatusBarHeight()) != 0) {
                    if (added) {
                        ImageView ivAvatar = (ImageView) Act.this.findViewById(R.id.ivAvatar);
                        CirclePointer circlePointer = (CirclePointer) Act.this.findViewById(R.id.circlePointer);
                        RoundImageButton ribAvatar = (RoundImageButton) Act.this.findViewById(R.id.ribAvatar);
                        ViewGroup.MarginLayoutParams layoutParamsAvatar = (ViewGroup.MarginLayoutParams) ivAvatar.getLayoutParams();
                        layoutParamsAvatar.topMargin -= dy;
                        ivAvatar.setLayoutParams(layoutParamsAvatar);
                        circlePointer.setLayoutParams(layoutParamsAvatar);
                        ribAvatar.setLayoutParams(layoutParamsAvatar);

                        added = false;
                        available = true;
                    }
                }
            }
        };
        statusBarManager.addListener(statusBarListener);
        keyboard = new SoftKeyboard(this, main, getScreenMetrics());
        progressOverlay = new WidthAnimator((FrameLayout) findViewById(R.id.progressBar));
        progressOverlay.setBackgroundColor(getResources().getColor(R.color.color_progress_bar));
        // Resets the splash screen's static permission-prompt flag so that the splash screen can
        // prompt again. restartRegistration does the same.
        SplashFragment.permissionPromptShown = false;
        showFragment(SplashFragment.newInstance(), true);
        // A placeholder location at 0,0 that gives the 10 km distance check in event 36 something
        // to compare with. The firstLocationPending flag makes the first lookup run regardless of
        // distance.
        this.lastLocation = new Location("EST_RECONSTRUCTED_LOCATION_PROVIDER");
        lastLocation.setLatitude(0);
        lastLocation.setLongitude(0);
        // Both coarse and fine permission are required. Without them no helper exists until
        // onRequestPermissionsResult finds both granted.
        if (this.hasLocationPermission()) {
            if (locationHelper != null) {
                locationHelper.stop();
            }
            locationHelper = new MultiLocationManager(this);
        }
        timeSetReceiver.register(this);
        dialog = new StandardDialog(this);
        // Runs loadCountryInfo off the main thread. The pre-execute and result hooks do nothing.
        new TaskRunner(this)
                .run(new BackgroundTask<Void>(new Bundle()) {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public Void doInBackground() {
                        loadCountryInfo();
                        return null;
                    }

                    @Override
                    public void onResult(Void result) {
                    }
                })
                .start();
    }

    /**
     * Only runs when a device id is stored. Success stores the phone code and the country in this
     * activity's fields, and both error callbacks are ignored.
     */
    private void loadCountryInfo() {
        if (App.instance.preferences.hasDeviceId()) {
            App.instance.getAuthClient().getPhoneAndCountryByDeviceId(App.instance.preferences.getDeviceId(), new CountryErrorCallback() {
                @Override
                public void onSelectionChanged(String code, Country country) {
                    selectedCountry = country;
                    countryCode = code;
                }

                @Override
                public void onError(APIError error) {

                }

                @Override
                public void onFailure(APIError error) {
                }
            });
        }
    }

    /**
     * Reacts to any request code. If both location permissions are now held, the old helper is
     * stopped before the new one replaces it, so that two helpers never run at once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.hasLocationPermission()) {
            if (locationHelper != null) {
                locationHelper.stop();
            }
            locationHelper = new MultiLocationManager(this);
        }
    }

    /**
     * Returns false as soon as either permission is missing, so true means both coarse and fine
     * location are granted.
     */
    private boolean hasLocationPermission() {
        String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        for (String permission : locationPermissions) {
            if (this.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLinkIntent(intent);
    }

    /**
     * Forces the soft keyboard hidden when the activity leaves the screen, both through the
     * window's input mode and directly through the SoftKeyboard helper.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Act.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (this.getKeyboard() != null && this.getKeyboard().isKeyboardShown()) {
            this.getKeyboard().hideKeyboard();
        }
    }

    /**
     * Releases what onCreate acquired: app services, the location helper, the deep-link order, the
     * status bar listener and the time-set receiver. It also clears the pending take-order state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.instance.stopServices();
        if (locationHelper != null) {
            locationHelper.stop();
        }
        if (App.instance != null && App.instance.getDeepLinkOrder() != null) {
            App.instance.getDeepLinkOrder().release();
        }
        if (statusBarManager != null) statusBarManager.removeListener(statusBarListener);
        if (timeSetReceiver != null) {
            timeSetReceiver.unregister(this);
        }
        if (App.instance != null && App.instance.config != null) {
            App.instance.config.clearTakeOrder();
        }
    }

    /**
     * Every screen change goes through here. It logs, sends an analytics screen event with the
     * fragment's screen name, hides the progress overlay unless the fragment is the splash screen,
     * starts the fragment's screen log and enables the drawer as the fragment asks. preferNew true
     * calls replaceFragment, and false calls pushFragment.
     */
    public void showFragment(BaseFragment fr, boolean preferNew) {
        Logger.logDiagnosticDebug("showCurrentFragment: " + fr.getClass().getSimpleName());
        App.instance.getAnalytics().logEvent(FireBaseAnalyticsSender.EventType.NEW_SCREEN, new FireBaseAnalyticsSender.Builder().putString("screenName", fr.getScreenName()).build());
        if (!(fr instanceof SplashFragment)) {
            this.getProgressOverlay().hide();
        }
        fr.startScreenLog();
        this.setDrawerEnabled(fr.isSideMenuEnabled());
        if (preferNew) {
            replaceFragment(fr);
        } else {
            pushFragment(fr);
        }
    }

    /**
     * An authorized user whose device profile is not activated gets SetApartmentFragment. Anyone
     * else gets the call-taxi menu item. An unauthorized user with no city also gets the side menu
     * toggled after 500 ms.
     */
    public void restoreRootFragment() {
        boolean reg = App.instance.preferences.isAuthorized();
        if (!App.instance.preferences.isDeviceProfileActivated() && reg) {
            showFragment(SetApartmentFragment.newInstance(), true);
        } else {
            this.showCallTaxi();
        }
        if (!App.instance.preferences.hasCity() && !reg) {
            postToggleSideMenuDelayed(500);
        }
    }

    /**
     * Shows the progress frame and starts the rotation animation loaded from resources on its
     * icon.
     */
    public void showProgress() {
        try {
            findViewById(R.id.fr_progress_frame).setVisibility(View.VISIBLE);

            //running progressbar
            Animation spinAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_progress_rotation);
            findViewById(R.id.fr_progress_icon).startAnimation(spinAnimation);
        } catch (Exception e) {
            // ignore, the views may be unavailable
        }
    }

    /**
     * Hides the frame and clears the rotation animation started by showProgress.
     */
    public void hideProgress() {
        try {
            findViewById(R.id.fr_progress_frame).setVisibility(View.GONE);
            findViewById(R.id.fr_progress_icon).clearAnimation();
        } catch (Exception e) {
            // ignore, the views may be unavailable
        }
    }

    /**
     * Re-registers this activity, starts location updates, marks the app as in the foreground and
     * re-attaches the menu listener. It then restores the top fragment from the extras that
     * onSaveInstanceState put into the activity intent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        App.instance.setCurrentActivity(this);
        RequestSender.createEmptyBundle(this);
        App.instance.startLocationUpdates();
        App.instance.setInForeground(true);
        menu.addListener(menuListener);
        resumed = true;

        if (getTopFragment() != null) {
            Intent i = getIntent();

            Bundle args = null;
            Bundle arguments = null;

            if (i.getExtras() != null) {
                args = i.getExtras().getBundle("FRAGMENT_SAVED_ARGUMENTS");
            }
            if (args != null) {
                final BaseFragment topFragment = getTopFragment();
                if (topFragment != null && topFragment.getArguments() != null) {
                    // putAll merges the saved arguments into the current ones. Saved keys
                    // overwrite keys of the same name, and keys present only in the current bundle
                    // stay.
                    topFragment.getArguments().putAll(args);
                }
            }
            if (i.getExtras() != null) {
                arguments = i.getExtras().getBundle("FRAGMENT_SAVED_INSTANSE_STATE");
            }
            if (arguments != null) {
                getTopFragment().onRestoreData(arguments);
                // Removing the extra means the saved state reaches onRestoreData once. The
                // arguments extra is not removed, so it is merged again on each later resume.
                i.removeExtra("FRAGMENT_SAVED_INSTANSE_STATE");
            }

        }
        // Refreshes the balance, referral and order counters every time the activity resumes.
        updateMenuCounters();
    }

    /**
     * Stops the order-polling loop and any pending side-menu toggle, schedules location updates to
     * stop and calls onPause on the top fragment. Polling does not restart on resume and waits for
     * the next code-only event 30.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(orderPollRunnable);
        handler.removeCallbacks(toggleSideMenuRunnable);
        App.instance.scheduleLocationStop();
        App.instance.setInForeground(false);
        if (getTopFragment() != null) getTopFragment().onPause();
        resumed = false;
        menu.removeListener(menuListener);
    }

    /**
     * Stores the top fragment's state and arguments as extras on the activity intent. onResume
     * reads them back with the same key strings, so the spellings must match exactly.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getTopFragment() != null) {
            Bundle bundle = new Bundle();
            getTopFragment().onSaveInstanceState(bundle);
            getIntent().putExtra("FRAGMENT_SAVED_INSTANSE_STATE", bundle);

            Bundle argumentsBundle = getTopFragment().getArguments();
            if (argumentsBundle != null) {
                getIntent().putExtra("FRAGMENT_SAVED_ARGUMENTS", argumentsBundle);
            }
        }
    }

    private boolean resumed = false;
    private SlidingMenuManager.MenuItemListener menuListener;
    /**
     * The order list seen by the previous poll. It is replaced as a whole at the end of each poll
     * and compared with the next one.
     */
    private ArrayList<PsgrOrder> knownOrders = new ArrayList<PsgrOrder>();

    public WidthAnimator getProgressOverlay() {
        return progressOverlay;
    }

    /**
     * Decides whether a change in the current orders should open a screen. With one order, that
     * order's status screen opens if the order is new, its status changed, its status is 3, or its
     * status is 1 with a tariff time not after the session's elapsed time. With several orders,
     * the first order that is ready by the same two status rules is shown. Otherwise, a status
     * change on any order that was already known opens MY_ORDERS.
     */
    private void pollOrders() {
        PsgrSessionParam sp = App.instance.config.getSessionParam();
        // Returns without updating knownOrders, so the last snapshot stays until a session exists
        // again.
        if (sp.isEmpty()) return;
        ArrayList<PsgrOrder> orders = App.instance.config.getOrders();
        if (orders.size() > 0) {
            if (orders.size() == 1) {
                PsgrOrder ord = null;
                for (PsgrOrder o : knownOrders) {
                    if (o.getId() == orders.get(0).getId()) {
                        ord = o;
                        break;
                    }
                }
                if (ord != null) {
                    long appTime = sp.getElapsedTime();
                    // Example: known order 7 had status 1 and now reports status 2, so the
                    // statuses differ and its status screen opens unless an order status screen is
                    // already on top.
                    if (ord.getStatus() != orders.get(0).getStatus() || orders.get(0).getStatus() == 3 || ((orders.get(0).getTariffTime() <= appTime) && orders.get(0).getStatus() == 1)) {
                        if (getTopFragment() == null || !(getTopFragment() instanceof OrderStatusParentFragment)) {
                            showOrderStatus(orders.get(0), false);
                        }
                    }
                } else if (getTopFragment() == null || !(getTopFragment() instanceof OrderStatusParentFragment)) {
                    showOrderStatus(orders.get(0), false);
                }
            } else {
                long appTime = sp.getElapsedTime();
                boolean hasShownReadyStatus = false;
                for (PsgrOrder o : orders) {
                    if (o.getStatus() == 3 || ((o.getTariffTime() <= appTime) && o.getStatus() == 1)) {
                        // The cast runs only when the top fragment is an order status screen,
                        // because the negated instanceof short-circuits the or. The same order's
                        // screen is not reopened.
                        if (!(getTopFragment() instanceof OrderStatusParentFragment) || ((OrderStatusParentFragment) getTopFragment()).getOrder().getId() != o.getId()) {
                            showOrderStatus(o, false);
                        }
                        hasShownReadyStatus = true;
                        // The loop stops at the first ready order even when that order's screen
                        // was already on top, so later ready orders wait for a later poll.
                        break;
                    }
                }
                if (!hasShownReadyStatus) {
                    boolean hasUpdated = false;
                    // Only orders present in both snapshots are compared. A brand-new order among
                    // several does not count as an update, and the inner break only leaves the
                    // inner loop.
                    for (PsgrOrder newOrder : orders) {
                        for (PsgrOrder oldOrder : knownOrders) {
                            if (oldOrder.getId() == newOrder.getId()) {
                                if (oldOrder.getStatus() != newOrder.getStatus()) {
                                    hasUpdated = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (hasUpdated) {
                        showMenuItem(SlidingMenuItem.MY_ORDERS);
                    }
                }
            }
        }
        knownOrders = orders;
    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so every
     * runnable posted here runs on that thread in posting order.
     */
    private final Handler handler = new Handler();

    /**
     * Reschedules itself every 2000 ms after each poll, so one post keeps the loop running until
     * onPause or a new event 30 removes it.
     */
    private final Runnable orderPollRunnable = new Runnable() {
        @Override
        public void run() {
            pollOrders();
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * Posts the shared toggle after 20 ms, so onPause can still cancel it.
     */
    public void postToggleSideMenu() {
        handler.postDelayed(toggleSideMenuRunnable, 20);
    }

    public void postToggleSideMenuDelayed(int ms) {
        handler.postDelayed(toggleSideMenuRunnable, ms);
    }

    /**
     * Posted rather than run directly, so the side menu toggles after the current selection
     * callback returns. The other app is then opened by the package name given in the call.
     */
    private void openDriverApp() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Act.this.toggleSideMenu();
                AppUtils.openApp(Act.this, "est.driver");
            }
        });
    }

    /**
     * Sets up the menu views if needed, selects the item and builds its fragment with the current
     * topAreaClicked value before updateTopAreaClicked changes that value. TOP_AREA at level 5
     * records the email-confirmation tap once. Levels 4 and 5 persist the top-area flag and
     * schedule a status refresh after 800 ms. Any other item always schedules the refresh. When a
     * fragment is shown and checking is needed, a posted runnable toggles the side menu if it is
     * still open.
     */
    public void showMenuItem(SlidingMenuItem menuItem) {
        if (menu == null) return;
        if (!menu.isInitialized()) menu.setupViews();
        menu.selectItem(menuItem);
        int userLevel = App.instance.getAuthClient().getStatus();
        BaseFragment f = new MenuFragmentFactory(menu).createFragment(menuItem, topAreaClicked);
        updateTopAreaClicked(menuItem, userLevel);
        boolean isTapTopAreaLevel = false;
        if (SlidingMenuItem.TOP_AREA == menuItem) {
            if (userLevel == 5
                    && !this.isEmailConfirmationClicked()) {
                this.markEmailConfirmed();
            }

            if (userLevel >= 4 && userLevel < 6) {
                markTopAreaClicked();
                menu.scheduleStatus(userLevel, 800);
            }

            // False only at user level 6 while the static emailVerified flag is false. Example:
            // tapping TOP_AREA at level 6 before verification leaves the side menu open.
            isTapTopAreaLevel = !(userLevel == 6 && !SlidingMenuManager.emailVerified);
        } else {
            menu.scheduleStatus(userLevel, 800);
            isTapTopAreaLevel = true;
        }
        boolean needCheckState = isTapTopAreaLevel;
        if (f != null) {
            showFragment(f, true);
        } else {
            // No fragment for this item means nothing is shown, and the side menu is left as it
            // is.
            needCheckState = false;
        }
        if (needCheckState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (canShowOrderPanel()) {
                        postToggleSideMenu();
                    }
                }
            });
        }
    }

    /**
     * True exactly when the side menu is open. showMenuItem uses it to decide whether to toggle
     * the menu closed.
     */
    private boolean canShowOrderPanel() {
        return isSideMenuOpen();
    }

    /**
     * Prefix of a per-person key. The person id is appended, so each account keeps its own flag.
     */
    private static final String KEY_EMAIL_CONFIRMATION_BUTTON_CLICKED =
            "emailConfirmationButtonWasClickedFor_";

    /**
     * Reads the flag from this activity's private preferences. It returns false when there is no
     * auth client or its status is below 3.
     */
    public boolean isEmailConfirmationClicked() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (App.instance.getAuthClient() != null
                && App.instance.getAuthClient().getStatus() >= 3) {
            return preferences.getBoolean(KEY_EMAIL_CONFIRMATION_BUTTON_CLICKED
                            + App.instance.getAuthClient().getPersonId(),
                    false);
        }
        return false;
    }

    /**
     * Writes the per-person flag only when it is not already set and the status is at least 3.
     * apply saves it asynchronously.
     */
    private void markEmailConfirmed() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (App.instance.getAuthClient() != null
                && App.instance.getAuthClient().getStatus() >= 3) {
            long userId = App.instance.getAuthClient().getPersonId();
            if (!preferences.getBoolean(KEY_EMAIL_CONFIRMATION_BUTTON_CLICKED
                    + userId, false)) {
                preferences.edit()
                        .putBoolean(KEY_EMAIL_CONFIRMATION_BUTTON_CLICKED
                                + userId, true)
                        .apply();
            }
        }
    }

    private static final String KEY_TOP_AREA_CLICKED_STATE =
            "est.taxi.android.top_area_was_cklicked";

    /**
     * Persists a single device-wide flag that is not tied to a person. It is written once and
     * never cleared here.
     */
    private void markTopAreaClicked() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (!preferences.getBoolean(KEY_TOP_AREA_CLICKED_STATE, false)) {
            preferences.edit()
                    .putBoolean(KEY_TOP_AREA_CLICKED_STATE, true)
                    .apply();
        }
    }

    /**
     * Compares the items by code. Only a TOP_AREA tap at user level 4 sets the in-memory flag.
     */
    private void updateTopAreaClicked(SlidingMenuItem menuItem, int userLevel) {
        if (menuItem.getCode() == SlidingMenuItem.TOP_AREA.getCode()
                && userLevel == 4) {
            topAreaClicked = true;
        }
    }

    /**
     * A back key release with no repeat goes through onBackPressed, and then every key, the back
     * key included, is also passed to the top fragment.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }

        BaseFragment topFragment = getTopFragment();
        if (topFragment != null) {
            topFragment.onKeyEvent(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each press does the first step that applies: hide the keyboard, pop the back stack, open a
     * closed side menu, press the dialog's pending button, or, on call-taxi, start or finish the
     * exit sequence. Otherwise it goes to call-taxi. Example: on call-taxi with the menu open and
     * no dialog, the first press shows the exit toast and a second press within 3.5 s finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (keyboard.isKeyboardShown()) {
            keyboard.hideKeyboard();
        } else if (popBackStack()) {
            // nothing else to do
        } else if (!isSideMenuOpen()) {
            openSideMenuIfEnabled();
        } else if (dialog.isShowing()) {
            dialog.clickPendingButton();
        } else if (isCallTaxiSelected()) {
            handleExitPress();
        } else {
            navigateToCallTaxi();
        }
    }

    /**
     * Sets the menu views up before reading the selection, because the selected item is only
     * available once the menu is initialized.
     */
    private boolean isCallTaxiSelected() {
        if (!menu.isInitialized()) menu.setupViews();
        return menu.getSelectedItem() == SlidingMenuItem.CALL_TAXI;
    }

    public void navigateToCallTaxi() {
        if (!menu.isInitialized()) menu.setupViews();
        showMenuItem(SlidingMenuItem.CALL_TAXI);
    }

    /**
     * The first press shows a toast and opens a 3500 ms window. A second press inside the window
     * clears the static email flag and the take-order state, cancels the reset and finishes the
     * activity.
     */
    public void handleExitPress() {
        if (exitPending) {
            exitPending = false;
            SlidingMenuManager.emailVerified = false;
            handler.removeCallbacks(resetExitRunnable);
            App.instance.config.clearTakeOrder();
            finish();
        } else {
            Toast.makeText(this, this.getString(R.string.main_exit_message), Toast.LENGTH_LONG).show();
            exitPending = true;
            handler.postDelayed(resetExitRunnable, 3500);
        }
    }

    /**
     * Ends the exit window, so a later back press starts the two-press sequence again.
     */
    private final Runnable resetExitRunnable = new Runnable() {
        @Override
        public void run() {
            exitPending = false;
        }
    };

    /**
     * Stops services and location before the activity is finished. onDestroy repeats both stops
     * afterwards.
     */
    @Override
    public void finish() {
        ((App) Act.this.getApplication()).stopServices();
        if (locationHelper != null) {
            locationHelper.stop();
        }
        super.finish();
    }

    /**
     * Both login overloads replace the current screen rather than push onto it. This one passes no
     * CIS flag, phone or country.
     */
    public void showEmailLogin() {
        showFragment(LoginEmailFragment.newInstance(false, null, null), true);
    }

    public void showEmailLogin(boolean isCisNeeded, String phone, Country country) {
        showFragment(LoginEmailFragment.newInstance(isCisNeeded, phone, country), true);
    }


    /**
     * Pushes the registration screen, so back returns to the screen that opened it.
     */
    public void showPasswordRegistration(String password, PersonFind person, Country Country, boolean isLogin, boolean isCisNeeded) {
        showFragment(PasswordRegistrationFragment.newInstance(password, person, Country, isLogin, isCisNeeded), false);
    }

    public void showAddEmail(boolean passwordDialog) {
        showFragment(AddEmailFragment.newInstance(passwordDialog), false);
    }

    public void showLetterSend(int requestCode) {
        showFragment(LetterSendFragment.newInstance(requestCode), false);
    }

    /**
     * The four recovery steps replace one another, so back does not walk through the earlier
     * steps.
     */
    public void showRecoverySender(PersonFind loginPerson) {
        showFragment(RecoveryBySmsSenderFragment.newInstance(loginPerson), true);
    }

    public void showRecoverySend(PersonFind person) {
        showFragment(RecoveryBySmsSendFragment.newInstance(person), true);
    }

    public void showRecoveryCode(PersonFind person) {
        showFragment(RecoveryBySmsCodeFragment.newInstance(person), true);
    }

    public void showRecoveryChange(String code, PersonFind person) {
        showFragment(RecoveryBySmsChangeFragment.newInstance(code, person), true);
    }

    /**
     * The factory takes the request code first, before the phone and the list, unlike this
     * method's parameter order.
     */
    public void showSelectCountryCode(ArrayList<Country> countries, String defaultPhone, int requestCode) {
        showFragment(SelectCountryCodeFragment.newInstance(requestCode, defaultPhone, countries), false);
    }

    public void showAddCard(String nextPage, FAddCard.PreviousScreen previous) {
        showFragment(FAddCard.newInstance(nextPage, previous), false);
    }

    /**
     * needCreateOrder is passed on as preferNew, so true replaces the current screen and false
     * pushes the country list.
     */
    public void showSelectCountry(ArrayList<Country> countries, boolean isDialog, boolean needCreateOrder) {
        showFragment(SelectCountryFragment.newInstance(countries, isDialog), needCreateOrder);
    }

    public void showSelectCity(ArrayList<City> cities, boolean startCity) {
        showFragment(SelectCityFragment.newInstance(cities, startCity), false);
    }

    public void showCardEdit(ArrayList<CreditCard> cards, boolean showSelct, boolean showSettings) {
        showFragment(FDriverCardAboutMeEdit.newInstance(cards, showSelct, showSettings), false);
    }

    public void showDriverCardPager(int pageID) {
        showFragment(DriverCardPagerFragment.newInstance(pageID), true);
    }

    /**
     * When fetching the cards fails, the edit screen still opens, with an empty card list.
     */
    public void loadCardsAndShow(final boolean showSelct, final boolean showSettings) {
        App.instance.getAuthClient().fetchCreditCards(new CardListCallback() {
            @Override
            public void onCards(ArrayList<CreditCard> cards) {
                showCardEdit(cards, showSelct, showSettings);
            }

            @Override
            public void onError(APIError error) {
                ArrayList<CreditCard> cards = new ArrayList<CreditCard>();

                showCardEdit(cards, showSelct, showSettings);
            }
        });
    }

    public void showHelp() {
        showFragment(HelpFragment.newInstance(), false);
    }

    public void showPhoto(Bitmap bitmap) {
        showFragment(PhotoFragment.newInstance(bitmap), false);
    }

    public void showFeedback() {
        showFragment(FeedbackFragment.newInstance(), false);
    }


    /**
     * Passes the address through the fragment's "url" argument instead of a factory method.
     */
    public void showWebPage(String url) {
        BaseFragment wpf = new WebPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        wpf.setArguments(bundle);
        showFragment(wpf, false);
    }


    public void showWaitingForCall(String phones, String addr) {
        showFragment(WaitingForCallFragment.newInstance(phones, addr), true);
    }

    /**
     * Set by buildReferralFragment and returned by getPromoContent.
     */
    private DriverPromoContent promoSession;

    /**
     * Only enables or disables the drawer. It neither opens nor closes it.
     */
    public void toggleDrawer(boolean enable) {
        setDrawerEnabled(enable);
    }

    public void showBusinessCards(String data, String parentName) {
        showFragment(BusinessCardListFragment.newInstance(data, parentName), false);
    }


    public void showLandings() {
        showFragment(LandingListFragment.newInstance(), false);
    }

    public void showLandingContent(int index) {
        showFragment(LandingContentFragment.newInstance(index), false);
    }

    public void showLandingContentItem(int parentIndex, int itemIndex) {
        showFragment(LandingContentItemFragment.newInstance(parentIndex, itemIndex), false);
    }

    public void showBusinessCardSlider(String data, String parentName, BusinessCardType businessCardType) {
        showFragment(BusinessCardSliderFragment.newInstance(data, parentName, businessCardType), false);
    }

    /**
     * All four font getters share the lazily created FontStorage and differ only in the typeface
     * they request.
     */
    public Typeface getLightFont() {
        return getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);
    }

    public Typeface getRegularFont() {
        return getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProRegular);
    }

    public Typeface getThinFont() {
        return getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProThin);
    }

    public Typeface getItalicFont() {
        return getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProItalic);
    }

    /**
     * Reads the referral code and invite link only when the config, its zero config and both
     * values are non-null. If both strings end up empty it shows a toast and returns null.
     * promoSession is replaced before the person-id check, so a person id of 0 leaves new content
     * behind while still returning null. Callers must handle null.
     */
    public BaseFragment buildReferralFragment() {
        PassengerState passengerState = App.instance.config;
        String code = "";
        String link = "";
        if (passengerState != null && passengerState.getZeroConfig() != null && passengerState.getZeroConfig().getRefcode() != null && passengerState.getZeroConfig().getInviteUrl() != null) {
            code = passengerState.getZeroConfig().getRefcode();
            link = passengerState.getZeroConfig().getInviteUrl();
        }
        if (code.equals("") && link.equals("")) {
            Toast.makeText(this, R.string.cannot_referral_code, Toast.LENGTH_LONG).show();
            return null;
        }
        promoSession = new DriverPromoContent(link);
        Long userId = App.instance.getAuthClient().getPersonId();
        // The boxed id is compared with equals against the Long 0, since == would compare
        // references.
        if (!userId.equals(0L)) {
            promoSession.queryBase(userId);
            return ReferralPagerFragment.newInstance(0, code, link);
        } else {
            Toast.makeText(this, R.string.not_able_to_get_user_id, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    public void showQrCode(String url, String code, String startScreenLog) {
        showFragment(QrCodeFragment.newInstance(url, code, startScreenLog), false);
    }

    /**
     * With an auth status of 0 no error screen is shown and the user goes to call-taxi. Otherwise
     * tryAgain chooses between replacing and pushing.
     */
    public void showConnectionError(int requestCode, boolean tryAgain) {
        if (App.instance.getAuthClient().getStatus() != 0) {
            showFragment(ConnectionErrorFragment.newInstance(requestCode)
                    , tryAgain);
        } else this.showCallTaxi();
    }

    /**
     * The factory takes recordCount before canShowTariff, the reverse of this method's parameter
     * order.
     */
    public void showFindAddressOnMap(int cmd, boolean canShowTariff, int recordCount) {
        showFragment(FindAddressOnMapFragment.newInstance(cmd, recordCount, canShowTariff), false);
    }

    public void showLoginPassword(PersonFind loginPerson, boolean isPhone) {
        showFragment(LoginPasswordFragment.newInstance(loginPerson, isPhone), false);
    }

    public void showSettingsPager(int page, boolean addCard) {
        showFragment(SettingsPagerFragment.newInstance(page, addCard), true);
    }

    /**
     * forProfile is used as preferNew. onTaxiServicesLoaded passes true, so that list replaces the
     * current screen.
     */
    public void showSelectTaxiService(ArrayList<Taxi> taxiServicesList, ArrayList<City> allCitiesList, int requiredTaxiServiceID, boolean forProfile) {
        showFragment(SelectTaxiServiceFragment.newInstance(taxiServicesList, allCitiesList, requiredTaxiServiceID), forProfile);
    }

    /**
     * Replaces the whole fragment stack with the card pager followed by the card editor. A failed
     * fetch builds the same stack with an empty card list.
     */
    public void showCardsScreen() {
        App.instance.getAuthClient().fetchCreditCards(new CardListCallback() {
            @Override
            public void onCards(ArrayList<CreditCard> cards) {
                BaseFragment[] fragments = new BaseFragment[]{
                        DriverCardPagerFragment.newInstance(0),
                        FDriverCardAboutMeEdit.newInstance(cards, false, false)
                };

                replaceAllFragments(fragments);
            }

            @Override
            public void onError(APIError error) {
                ArrayList<CreditCard> cards = new ArrayList<CreditCard>();

                BaseFragment[] fragments = new BaseFragment[]{
                        DriverCardPagerFragment.newInstance(0),
                        FDriverCardAboutMeEdit.newInstance(cards, false, false)
                };

                replaceAllFragments(fragments);
            }
        });
    }

    public void showLogout() {
        showFragment(LogoutFragment.newInstance(), false);
    }

    public void showCallTaxi() {
        showMenuItem(SlidingMenuItem.CALL_TAXI);
    }

    public void showHome() {
        showFragment(HomeFragment.newInstance(), false);
    }

    /**
     * Repeats onCreate's splash reset, so the splash screen may prompt for permissions again.
     */
    public void restartRegistration() {
        SplashFragment.permissionPromptShown = false;
        showFragment(SplashFragment.newInstance(), true);
    }

    /**
     * True until the email-confirmation tap has been recorded for the current person.
     */
    public boolean needsConfirmation() {
        return !isEmailConfirmationClicked();
    }

    /**
     * Starts the camera only if some activity can handle the capture intent. The result comes back
     * through onActivityResult with CAMERA_REQUEST_CODE.
     */
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
        }
    }

    public void showHousesList(int cmd, PsgrAddr parentAddress, int defaultPage) {
        showFragment(HousesListFragment.newInstance(cmd, parentAddress, defaultPage), false);
    }

    /**
     * Unlike the other screens, this fragment is built with a constructor that takes its arguments
     * directly.
     */
    public void showSettlementStreets(int cmd, PsgrAddr city, int defaultPage) {
        showFragment(new SettlementStreetsFragment(cmd, city, defaultPage), false);
    }

    public void showCreateOrderCars(int cmd) {
        showFragment(CreateOrderCarsOnMapFragment.newInstance(cmd), false);
    }

    public void showOrderParams() {
        showFragment(OrderParamsFragment.newInstance(), false);
    }

    public void showPhoneNotification() {
        showFragment(PhoneNotificationFragment.newInstance(), false);
    }

    public void showPreorderTime() {
        showFragment(PreorderTimeFragment.newInstance(), false);
    }

    /**
     * displayPanel is used as preferNew. The polling and new-order paths pass false, so the status
     * screen is pushed.
     */
    public void showOrderStatus(PsgrOrder order, boolean displayPanel) {
        showFragment(OrderStatusParentFragment.createForOrder(order), displayPanel);
    }


    public void showHistoryOrder(HistorycalOrder order) {
        showFragment(HistoryOrderFragment.newInstance(order), false);
    }

    public void showAddPhone(Country country) {
        showFragment(AddPhoneFragment.newInstance(country), false);
    }

    /**
     * accepted chooses between replacing and pushing. The two-argument overload always pushes.
     */
    public void showConfirmPhone(Country country, String phone, boolean accepted) {
        showFragment(ConfirmPhoneFragment.newInstance(country, phone), accepted);
    }

    public void showConfirmPhone(Country country, String phone) {
        showFragment(ConfirmPhoneFragment.newInstance(country, phone), false);
    }

    public void showCostDetails(PsgrCalcCostResult costInfo) {
        showFragment(CostDetailsFragment.newInstance(costInfo), false);
    }

    /**
     * Formats the three side-menu counters, with "-" standing for unknown values. The balance
     * drops a trailing ".0" and then drops any fraction whose dot sits after index 3. Example:
     * 1234.0 gives "1234" and then "1 234", 12345.67 gives "12345" and then "12 345", and 12.5
     * stays "12.5". The order count is set only when the menu has MY_ORDERS.
     */
    private void updateMenuCounters() {
        PassengerState ra = App.instance.config;
        if (ra != null) {
            String drivers = "-";
            if (ra.activeReferrals != null) drivers = "" + ra.activeReferrals.size();
            drivers = formatAmount(drivers);
            String clients = "-";
            if (ra.pendingReferrals != null) clients = "" + ra.pendingReferrals.size();
            clients = formatAmount(clients);
            String bill = "-";
            PsgrAccount pass = App.instance.config.getSelectedAccount();
            // The balance shows only when connected with a selected account. Otherwise it stays
            // "-", and formatAmount returns "-" unchanged.
            if (ra.isConnected() && pass != null) {
                bill = pass.getBalance() + "";
            }
            if (bill.endsWith(".0")) {
                bill = bill.substring(0, bill.length() - 2);
            }
            if (bill.contains(".") && bill.indexOf(".") > 3) {
                bill = bill.substring(0, bill.indexOf("."));
            }
            bill = formatAmount(bill);
            menu.setItemText(SlidingMenuItem.CLIENTS, drivers);
            menu.setItemText(SlidingMenuItem.DRIVERS, clients);
            menu.setItemText(SlidingMenuItem.BILL, bill);
        }
        if (menu.hasItem(SlidingMenuItem.MY_ORDERS)) {
            ArrayList<PsgrOrder> orders = App.instance.config.getOrders();
            menu.setItemCount(SlidingMenuItem.MY_ORDERS, orders.size());
        }
    }

    /**
     * A null order is ignored. runOnUiThread runs the status screen at once on the UI thread, or
     * posts it there from any other thread.
     */
    public void notifyNewOrder(final PsgrOrder order) {
        Logger.debug("ACT", "notifyNewOrder: ");
        if (order != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOrderStatus(order, false);
                }
            });
        }
    }

    /**
     * Posts the event to the main handler, so events are handled one at a time in arrival order.
     * Codes 40, 41 and 42 are dropped while a non-splash fragment is on top, with a toast of fixed
     * text for 41 and 42. Every other event passes through the checks below and finally reaches
     * the top fragment's onEvent.
     */
    public void handleEvent(final ArgsBuilder builder) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (builder.code == 35) {
                    App.instance.getAnalytics().logDefaultTakeOrder();
                }
                if (builder.code == 40 && getTopFragment() != null && !(getTopFragment() instanceof SplashFragment)) {
                    return;
                } else if (builder.code == 41 && getTopFragment() != null && !(getTopFragment() instanceof SplashFragment)) {
                    Toast.makeText(Act.this, "Ошибка соединения", Toast.LENGTH_LONG).show();
                    return;
                } else if (builder.code == 42 && getTopFragment() != null && !(getTopFragment() instanceof SplashFragment)) {
                    Toast.makeText(Act.this, "Ошибка соединения", Toast.LENGTH_LONG).show();
                    return;
                }
                // Applies the profile built by onTaxiServicesLoaded, connects without a taxi
                // argument and rebuilds the root screen. Without a built profile this code is
                // skipped.
                if (builder.code == 33 && absProfile != null) {
                    App.instance.preferences.setDeviceProfile(absProfile);
                    App.instance.networkManager.connect(null, true);
                    restoreRootFragment();
                }
                if (builder.code == 29) {
                    showConnectionError(3, false);
                }
                if (builder.code == 28) {
                    restoreRootFragment();
                }
                // Restores the session at most once until a code-only event 26 resets the counter.
                // Example: the first 27 tries a restore, and a second 27 before any reset shows
                // the connection error instead. A restore error is only printed.
                if (builder.code == 27) {
                    if (refreshAttempts < 1) {
                        refreshAttempts++;
                        App.instance.getAuthClient().restoreSession(new ErrorTextStepCallback() {
                            @Override
                            public void onSuccess(String text) {
                                restoreRootFragment();
                                App.instance.networkManager.connect(null, true);
                            }

                            @Override
                            public void onError(APIError error) {
                                System.out.println("Act, onRefreshTokenExpired()");
                            }

                            @Override
                            public void onFailure(APIError error) {
                                showConnectionError(3, false);
                            }

                        });
                    } else {
                        showConnectionError(3, false);
                    }
                }
                // Hides the spinner. It toggles the side menu after 500 ms unless a deep link is
                // pending and the auth status is non-zero, then resets the restore counter and
                // rebuilds the root screen.
                if (builder.code == 26 && builder.codeOnly) {
                    hideProgress();
                    if (!App.instance.getDeepLinkOrder().hasDeepLink() || App.instance.getAuthClient().getStatus() == 0) {
                        postToggleSideMenuDelayed(500);
                    }
                    refreshAttempts = 0;
                    restoreRootFragment();
                }
                if (builder.code == 30) {
                    if (builder.codeOnly) {
                        // Removing before posting keeps a single polling chain. Otherwise each
                        // event 30 would start another self-rescheduling loop and multiply the
                        // polls.
                        handler.removeCallbacks(orderPollRunnable);
                        handler.post(orderPollRunnable);
                    }
                } else if (builder.code == 31 && builder.codeOnly) {
                    App.instance.getAnalytics().logEvent(FireBaseAnalyticsSender.EventType.CANCEL_ORDER);
                }
                // These codes change balances, referrals or orders, so the menu counters are
                // recalculated before the event is forwarded.
                if (builder.code == 30
                        || builder.code == 31
                        || builder.code == 3
                        || builder.code == 25
                        || builder.code == 26
                        || builder.code == 4
                        || builder.code == 45) {
                    updateMenuCounters();
                }
                // After a code-only event 25 or 26 it logs a login event, requests addresses for
                // the classes 21 and 3 and schedules the taxi list request.
                if ((builder.code == 25 || builder.code == 26)
                        && builder.codeOnly) {
                    App.instance.getAnalytics().logEvent(FireBaseAnalyticsSender.EventType.LOGIN);
                    Long[] cls = {21L, 3L};
                    RequestSender.sendGetAddressesByClass(Act.this, cls);
                    scheduleLoginSync();
                }
                if (builder.code == 36) {
                    Location defSetting = App.instance.preferences.getLastLocation();
                    // && binds tighter than ||, so a pending first lookup runs even with zero
                    // coordinates. After that, both stored coordinates must be non-zero and the
                    // stored location must be more than 10000 metres from lastLocation.
                    if (defSetting.getLongitude() != 0 && defSetting.getLatitude() != 0
                            && defSetting.distanceTo(lastLocation) > 10000 || firstLocationPending) {
                        // Builds the coordinates as longitude then latitude, for example 30.0 and
                        // 50.0 give "30.0,50.0".
                        final String coordinates = defSetting.getLongitude() + "," + defSetting.getLatitude();
                        firstLocationPending = false;
                        lastLocation = defSetting;
                        Logger.debug("ACT", "run: L_LOCATION_CHANGED");
                        App.instance.getAuthClient().getCountryByCoordinates(coordinates,
                                new ModelCallback() {
                                    @Override
                                    public void onModelLoaded(CountryOraInfo countryInfo) {
                                        // A country id of 0 from the lookup is replaced with the
                                        // fixed id 643 before matching.
                                        final long oraCountryId = countryInfo.getCountryOraId() != 0 ? countryInfo.getCountryOraId() : 643;
                                        App.instance.getAuthClient().fetchCountries(new CountryListCallback() {
                                            @Override
                                            public void onCountries(ArrayList<Country> countries) {
                                                // Takes the first country whose id matches, stores
                                                // it in the config and sends event code 50 to the
                                                // top fragment. With no match nothing changes.
                                                for (Country country : countries) {
                                                    if (country.getCountryId() == (oraCountryId)) {
                                                        App.instance.config.setCountry(country);
                                                        if (getTopFragment() != null) {
                                                            getTopFragment().onEvent(new ArgsBuilder(50));
                                                        }
                                                        break;
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onInit() {

                                            }
                                        });
                                    }

                                    @Override
                                    public void onStart() {
                                    }
                                });
                    }
                }
                // Every event not dropped earlier is forwarded here, after the activity-level
                // handling above.
                if (getTopFragment() != null) {
                    getTopFragment().onEvent(builder);
                }
            }
        });
    }

    /**
     * Only onFinish does work, and its one-second ticks are ignored. The city and settlement are
     * read from the device profile when the timer fires, not when it is scheduled.
     */
    private void scheduleLoginSync() {
        // sends the request after a two second delay
        CountDownTimer syncTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                RequestSender.sendGetTaxis(Act.this, App.instance.getAuthClient().getPersonId(), App.instance.preferences.getDeviceProfile().getCityId(), App.instance.preferences.getDeviceProfile().getSettlementName());
            }
        };
        syncTimer.start();
    }

    /**
     * Creates the storage from the app's assets on the first call and reuses it afterwards.
     */
    public FontStorage getFontStorage() {
        if (fontStorage == null) {
            fontStorage = FontStorage.create(getAssets());
        }
        return fontStorage;
    }

    public StatusBarManager getStatusBarManager(){
        return statusBarManager;
    }

    /**
     * Created on first use. onCreate calls it before building the status bar manager and the
     * keyboard helper, so both get the same instance.
     */
    public ScreenMetrics getScreenMetrics() {
        if (screenMetrics == null) {
            screenMetrics = new ScreenMetrics(this);
        }
        return screenMetrics;
    }

    public SoftKeyboard getKeyboard() {
        return keyboard;
    }

    /**
     * Returns false whatever the activity's state.
     */
    public boolean isFinishingPlaceholder() {
        return false;
    }


    /**
     * The reference for the 10 km check in event 36. It starts as the 0,0 placeholder from
     * onCreate and is replaced by each stored location that passes the check.
     */
    private Location lastLocation;
    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy.
     */
    private TimeSetReceiver timeSetReceiver = new TimeSetReceiver();

    /**
     * Makes the first event 36 look up the country regardless of distance. It is cleared once that
     * lookup starts.
     */
    private boolean firstLocationPending = true;
}
