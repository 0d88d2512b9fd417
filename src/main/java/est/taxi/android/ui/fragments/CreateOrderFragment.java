/*
 * Drives the order-creation screen: it shows the current take order (pickup, destinations,
 * contractor, service level, preorder time, extra services, cost) and the car counts, and submits
 * the order. Views are bound once in onCreateView, and each render reads the shared take order
 * from getTakeOrder() and global state from App.instance.config and preferences. User taps go
 * through a single click listener or per-row listeners, which edit the order and call
 * refreshOrderViews to redraw. Network replies arrive in onEvent as numeric codes and are handled
 * only while the fragment is resumed. A cost request is sent with RequestSender, and its result
 * comes back as event 20, which fills lastCostResult. isCostOutdated compares that cached result
 * with the order to decide whether to request the cost again.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.Inner.model.APIError;
import app.auth.Responses.Country;
import app.auth.Responses.Taxi;
import est.auth.callback.CountrySelectCallback;
import est.auth.callback.CountryTaxiFinishCallback;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.AddService;
import est.taxi.android.json.CarClass;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.json.PsgrAddr;
import est.taxi.android.json.PsgrCalcCostResult;
import est.taxi.android.json.PsgrContractor;
import est.taxi.android.json.PsgrLocale;
import est.taxi.android.json.PsgrPosition;
import est.taxi.android.json.PsgrRefCarClass;
import est.taxi.android.json.PsgrServiceLevel;
import est.taxi.android.json.PsgrSessionParam;
import est.taxi.android.json.TaxiServiceCarsInfo;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.network.socket_requests.PsgrTakeOrder;
import est.taxi.android.ui.views.CostPlate;
import est.taxi.android.ui.views.HeaderTextView;
import est.taxi.android.ui.views.ItemViewHolder;
import est.taxi.android.utils.AppUtils;
import est.taxi.android.utils.MessageUtils;
import est.taxi.android.utils.ResponseChecker;
import est.taxi.android.utils.fonts.FontStorage;
import est.taxi.android.utils.navigation.AppNavigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Screen fragment that keeps no order data of its own; only carsInfo, locale and lastCostResult
 * are cached here, and everything else is read from the take order and config on each render.
 */
public class CreateOrderFragment extends BaseActionBarFragment {
    private TextView ordersIndicator;
    private ImageButton clearOrderButton;

    private LinearLayout addServicesArea;
    private LinearLayout fromAddressArea;
    private ImageView fromIcon;
    private TextView fromAddressMain;
    private TextView fromAddressSecondary;
    private LinearLayout toAddressesArea;
    private RelativeLayout additionalParamsArea;
    private ImageView preorderIcon;
    private TextView preorderTimeView;
    private ImageView discountIcon;
    private TextView classTextView;
    private TextView contractorName;
    private ImageView contractorIcon;
    private LinearLayout mainCostArea;
    private CostPlate costPanel;
    private TextView cityView;
    private TextView serviceNameView;
    private View onlineCarsArea;
    private HeaderTextView carsOnlineView;
    private View freeCarsArea;
    private HeaderTextView carsFreeView;
    private View nearbyCarsArea;
    private HeaderTextView carsNearbyView;
    private TextView createOrderButton;
    /**
     * Last car counts passed to showCarsInfo, stored even when null.
     */
    private TaxiServiceCarsInfo carsInfo;
    /**
     * Read once in onCreateView and handed to every CostPlate.bind call, so a locale change is not
     * picked up until the view is recreated.
     */
    private PsgrLocale locale;
    /**
     * Set only when event 20 succeeds; isCostOutdated compares it with the current order, and
     * showCostAndOptions shows it again without a new request while it still matches.
     */
    private PsgrCalcCostResult lastCostResult;


    public static CreateOrderFragment newInstance() {
        return new CreateOrderFragment();
    }

    @Override
    protected String getLogName() {
        return "CreateOrderFragment";
    }

    @Override
    public String getScreenName() {
        return "FCreateOrder";
    }

    /**
     * Returning false keeps this screen from being left with the back action.
     */
    @Override
    public boolean isBackAllowed() {
        return false;
    }

    /**
     * Returns false only when the config reports a connection; otherwise it starts a flow chosen
     * by the auth client status (statuses 0 and 1 show the NOT_ENTERED mock screen, 3 shows
     * HAS_NO_PHONE, 4 opens country selection, any other loads taxis) and returns true so the
     * caller abandons its action.
     */
    private boolean needsAuthorization() {
        if (App.instance.config.isConnected()) {
            return false;
        }
        FMockContext ctx = null;
        switch (App.instance.getAuthClient().getStatus()) {
            case 0:
                ctx = FMockContext.newInstance(FMockContext.MOCK_TYPE.NOT_ENTERED);
                break;
            case 1:
                ctx = FMockContext.newInstance(FMockContext.MOCK_TYPE.NOT_ENTERED);
                break;
            case 3:
                ctx = FMockContext.newInstance(FMockContext.MOCK_TYPE.HAS_NO_PHONE);
                break;
            case 4:
                openCountrySelection();
                return true;
            default:
                break;
        }
        // A null ctx means no mock screen was chosen for the status, so the taxi list is fetched
        // instead.
        if (ctx != null) {
            getAct().showFragment(ctx, false);
        } else {
            loadTaxis();
        }
        return true;
    }

    /**
     * Asks the auth client for the phone's country; once one is picked, the ConfirmPhoneFragment
     * is shown with that country and phone number.
     */
    private void openCountrySelection() {
        App.instance.getAuthClient().getPhoneCountry(new CountrySelectCallback() {
            @Override
            public void onCountrySelected(Country country, String phone) {
                ConfirmPhoneFragment frag = ConfirmPhoneFragment.newInstance(country, phone);
                getAct().showFragment(frag, false);
            }

            @Override
            public void onStart() {
                Toast.makeText(getAct().getBaseContext(), "Ошибка", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches either a country list or a taxi list from the auth client; onStart and onFinish each
     * toggle the side menu around the request, and only onTaxis switches the app to a taxi.
     */
    private void loadTaxis() {
        App.instance.getAuthClient().fetchTaxisOrCountries(new CountryTaxiFinishCallback() {
            @Override
            public void onCountries(ArrayList<Country> list) {
                getAct().showSelectCountry(list, false, true);
            }

            @Override
            public void onDone() {
                Toast.makeText(getAct(), "onCurrentCityIsNotSupported()", Toast.LENGTH_LONG).show();
                getAct().postToggleSideMenu();
            }

            @Override
            public void onTaxis(List<Taxi> taxis) {
                hideKeyboard();
                // The loop does not break, so when several taxis are flagged default the last one
                // wins; with none flagged, the first entry is used, which relies on the list being
                // non-empty.
                Taxi tx = null;
                for (Taxi taxi : taxis) {
                    if (taxi.getIsDefault() == 1) {
                        tx = taxi;
                    }
                }
                if  (tx == null) {
                    tx = taxis.get(0);
                }
                // Builds a device profile from the chosen taxi and saves it to preferences, then
                // connects the network manager to that taxi and returns to the root fragment.
                PassengerProfile u = new PassengerProfile(tx);
                u.setProfileType(2);
                App.instance.preferences.setDeviceProfile(u);
                App.instance.networkManager.connect(tx, true);
                getAct().restoreRootFragment();
            }

            @Override
            public void onError(APIError error) {
                showError(error, "Ошибка подключения");
            }

            @Override
            public void onStart() {
                getAct().postToggleSideMenu();
            }

            @Override
            public void onFinish() {
                getAct().postToggleSideMenu();
            }
        });
    }

    /**
     * Shared by every static view that onCreateView binds; it tells them apart by comparing object
     * identity with the stored fields, so a view that was not stored in a field gets no action
     * here.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resets the take order in config, then tries to prefill the pickup point again from
            // the current location.
            if (v == clearOrderButton) {
                App.instance.config.createTakeOrder();
                selectNearestAddress();
            } else if (v == fromAddressArea) {
                // Each editing action first runs needsAuthorization, which may move to another
                // screen instead.
                if (needsAuthorization()) { return; }
                getAct().showFindAddressOnMap(11, false, -1);
            } else if (v == additionalParamsArea) {
                if (needsAuthorization()) { return;}
                getAct().showOrderParams();
            } else if (v == createOrderButton) {
                // The button is shown as selected and pressed before any check, so it looks tapped
                // even when the checks stop the submission.
                createOrderButton.setSelected(true);
                createOrderButton.setPressed(true);
                if (needsAuthorization()) { return; }
                if (!App.instance.config.isConnected()) {
                    AppUtils.restartApp(getAct());
                    return;
                }
                // An order goes out only with a pickup address; otherwise a message explains what
                // is missing.
                if (getTakeOrder().getFromAddress() != null) {
                    submitOrder();
                } else {
                    MessageUtils.showMessage(getAct(), getStringRes(R.string.create_order_no_from_address));
                }

            } else if (v == onlineCarsArea) {
                // Each car-count area opens the same car list screen and passes it a different
                // code.
                getAct().showCreateOrderCars(11);
            } else if (v == freeCarsArea) {
                getAct().showCreateOrderCars(12);
            } else if (v == nearbyCarsArea) {
                getAct().showCreateOrderCars(13);
            }
        }
    };

// ----- BroadcastReceiver ------------------------------------------------------------------------

    @Override
    public void onEvent(ArgsBuilder args) {
        // Events that arrive while the fragment is not resumed are dropped; onResume redraws the
        // order and sends a new cost request, which covers most of the state they would have
        // changed.
        if (!isResumed()) {
            return;
        }
        // Car counts are re-read from config rather than from the event, so the config must hold
        // the new info before this event is sent.
        if (args.code == 18) {
            if (ResponseChecker.isSuccess(args)) {
                TaxiServiceCarsInfo carsInfo = App.instance.config.getTaxiCarsInfo();
                showCarsInfo(carsInfo);
            }

        } else if (args.code == 10){
            // On success, the pickup point is re-evaluated against the saved addresses near the
            // current location.
            if (ResponseChecker.isSuccess(args)) {
                selectNearestAddress();
            }

        } else if (args.code == 20) {
            // A successful cost reply is stored as lastCostResult and its id is copied onto the
            // order, so a later submit refers to this calculation; on failure the id is reset to
            // -1 and showCost(null) either shows a bonus-only panel or hides the cost area.
            if (ResponseChecker.isSuccess(args)) {
                PsgrCalcCostResult cost = App.instance.config.getCalcCostResult();
                getTakeOrder().setCostId(cost.getCalcCostId());
                lastCostResult = cost;
                showCost(cost, true);
                Logger.debug("CreateOrderFragment", "Broadcast received - order cost received");

            } else {
                getTakeOrder().setCostId(-1);
                showCost(null, true);
            }

        } else if (args.code == 35) {
            // Reply to submitOrder: the loader it showed is hidden in both outcomes. On success
            // the order is reset and the cost area hidden. On failure updateCreateButton
            // re-enables the button that submitOrder disabled, and any server text is shown.
            hideLoader();
            if (ResponseChecker.isSuccess(args)) {
                Logger.debug("CreateOrderFragment", "Broadcast received - order created");
                App.instance.config.createTakeOrder();
                hideCostArea(true);
                selectNearestAddress();

            } else {
                updateCreateButton(getTakeOrder());
                if (args.text != null) {
                    Toast.makeText(getAct(), args.text, Toast.LENGTH_SHORT).show();
                }
            }

        } else if (args.code == 31
                || args.code == 30) {
            // Both codes only change the active-orders count badge.
            updateOrdersIndicator();

        } else if (args.code == 25) {
            // Re-evaluates the create button against the current pickup address and connection
            // state.
            updateCreateButton(getTakeOrder());
        }
    }

// ----- View -------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout inside the base class's menu wrapper; every later findViewById runs
        // on this root.
        View rootView = super.inflateWithMenu(inflater, container, R.layout.fr_create_order);

        clearOrderButton = (ImageButton) rootView.findViewById(R.id.fr_create_order_clear_order);
        clearOrderButton.setOnClickListener(clickListener);

        fromAddressArea = (LinearLayout) rootView.findViewById(R.id.fr_create_order_from_address_area);
        fromAddressArea.setOnClickListener(clickListener);
        fromIcon = (ImageView) rootView.findViewById(R.id.fr_create_order_from_icon);
        fromAddressMain = (TextView) rootView.findViewById(R.id.fr_create_order_from_address_main);
        fromAddressSecondary = (TextView) rootView.findViewById(R.id.fr_create_order_from_address_secondary_text);
        toAddressesArea = (LinearLayout) rootView.findViewById(R.id.fr_create_order_to_addresses_area);

        additionalParamsArea = (RelativeLayout) rootView.findViewById(R.id.fr_create_order_additional_params_area);
        additionalParamsArea.setOnClickListener(clickListener);

        preorderIcon = (ImageView) rootView.findViewById(R.id.fr_create_order_preorder_icon);
        preorderTimeView = (TextView) rootView.findViewById(R.id.fr_create_order_preorder_time_to);
        discountIcon = (ImageView) rootView.findViewById(R.id.fr_create_order_discount_icon);
        classTextView = (TextView) rootView.findViewById(R.id.fr_create_order_class_text_view);
        classTextView.setSelected(false);

        mainCostArea = (LinearLayout) rootView.findViewById(R.id.fr_create_order_main_cost_area);
        serviceNameView = (TextView) rootView.findViewById(R.id.fr_create_order_service_name);
        cityView = (TextView) rootView.findViewById(R.id.fr_create_order_city);

        carsOnlineView = (HeaderTextView) rootView.findViewById(R.id.fr_create_order_cars_online);
        carsFreeView = (HeaderTextView) rootView.findViewById(R.id.fr_create_order_cars_free);
        carsNearbyView = (HeaderTextView) rootView.findViewById(R.id.fr_create_order_cars_nearby);
        onlineCarsArea = rootView.findViewById(R.id.fr_create_order_online_cars_area);
        onlineCarsArea.setOnClickListener(clickListener);
        freeCarsArea = rootView.findViewById(R.id.fr_create_order_free_cars_area);
        freeCarsArea.setOnClickListener(clickListener);
        nearbyCarsArea = rootView.findViewById(R.id.fr_create_order_nearby_cars_area);
        nearbyCarsArea.setOnClickListener(clickListener);

        contractorIcon = (ImageView) rootView.findViewById(R.id.fr_create_order_contractor_icon);
        contractorName = (TextView) rootView.findViewById(R.id.fr_create_order_contractor_name);
        createOrderButton = (TextView) rootView.findViewById(R.id.fr_create_order_create_it);
        createOrderButton.setOnClickListener(clickListener);
        // The button's font comes from the activity's font storage, so getAct() must already be
        // available when the view is created.
        Typeface w = getAct().getFontStorage().getTypeface(FontStorage.Fonts.PFSquareSansProLight);
        createOrderButton.setTypeface(w);
        ordersIndicator = (TextView)rootView.findViewById(R.id.tvNumOrdersIndicator);
        addServicesArea = (LinearLayout) rootView.findViewById(R.id.llAddServicesIcons);

        // CostPlate wraps the cost area layout, and all cost rendering goes through its bind
        // method.
        costPanel = new CostPlate(mainCostArea);

        // Asks for car counts around the pickup point, then shows whatever counts config already
        // holds; event 18 later redraws them from config.
        requestNearbyCars();
        showServiceName();
        showCityName();
        showCarsInfo(App.instance.config.getTaxiCarsInfo());

        // Read after the other views are bound and before the first cost render, which happens in
        // onResume.
        locale = App.instance.config.getLocale();
        updateOrdersIndicator();
        return rootView;
    }

    @Override
    public void onResume() {
        // Order of steps: the whole order is redrawn first, then the destination list is
        // registered with the navigator, then the pickup point is prefilled, and then a cost
        // request is sent for the current order.
        super.onResume();
        refreshOrderViews();
        AppNavigator.getInstance().register(toAddressesArea);
        selectNearestAddress();

        PsgrTakeOrder order = getTakeOrder();
        showServiceLevel(order);
        // The cost request is sent before the stored cost id is reset to -1, so the order carries
        // no cost id until event 20 brings a new one.
        RequestSender.sendCalcCost(getAct(), order);
        order.setCostId(-1);
        updateOrdersIndicator();
        updateCreateButton(order);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

// ----- Handling events --------------------------------------------------------------------------

    private void submitOrder() {
        // The loader, the cleared deep-link addresses and the disabled button are all undone or
        // answered by event 35.
        showLoader();
        App.instance.getDeepLinkOrder().clearAddresses();
        PsgrTakeOrder order = getTakeOrder();
        // fillRequest runs right before sending, so the request reflects the order exactly as it
        // is at tap time.
        order.fillRequest();

        RequestSender.sendTakeOrder(getAct(), order);
        disableCreateButton();
    }

    /**
     * Acts only when the pickup point is still auto-detected and no destination has been chosen
     * yet (the list is empty or its first entry is empty); otherwise the user's choices are left
     * alone.
     */
    private void selectNearestAddress() {
        ArrayList<PsgrAddr> addrList = getTakeOrder().getToAddresses();
        boolean notFound = false;
        if (getTakeOrder().isFromAutoDetected() && (addrList.size() == 0 || addrList.get(0).isEmpty())) {
            ArrayList<PsgrAddr> savedAddrs = App.instance.config.getAddressesByKey(1);
            if (savedAddrs.size() > 0) {
                final Location currentLoc = App.instance.preferences.getLastLocation();
                final Location emptyLoc = AppUtils.emptyLocation();
                // Sorts the saved addresses by distance in meters from the last device location;
                // an address without coordinates is measured from the empty location, so it ranks
                // wherever that point falls.
                Collections.sort(savedAddrs, new Comparator<PsgrAddr>() {
                    @Override
                    public int compare(PsgrAddr lhs, PsgrAddr rhs) {
                        Location lhsLoc = lhs.hasCoordinates() ? lhs.getLocation() : emptyLoc;
                        Location rhsLoc = rhs.hasCoordinates() ? rhs.getLocation() : emptyLoc;
                        Float diffLhs = Float.valueOf(lhsLoc.distanceTo(currentLoc));
                        Float diffRhs = Float.valueOf(rhsLoc.distanceTo(currentLoc));
                        return diffLhs.compareTo(diffRhs);
                    }
                });
                // The match radius is 100 m, or the location accuracy when that is larger. For
                // example, with accuracy 250 the radius is 250, and a nearest address 180 m away
                // is used; with accuracy 40 the radius stays 100, and that same address is
                // rejected.
                int radius = 100;
                if (currentLoc.getAccuracy() > radius) {
                    radius = (int) currentLoc.getAccuracy();
                }
                Location location = savedAddrs.get(0).getLocation();
                // The auto-detected flag is checked again before the nearest saved address
                // overwrites the pickup point.
                if (location != null && location.distanceTo(currentLoc) < radius
                        && getTakeOrder().isFromAutoDetected()) {
                    getTakeOrder().setFromAddress(savedAddrs.get(0), true);
                    refreshOrderViews();
                } else {
                    notFound = true;
                }
            } else {
                notFound = true;
            }
            // When no nearby saved address qualifies, the first locally stored address for the
            // current taxi is tried instead.
            if (notFound) {
                selectSavedAddress();
            } else {
                refreshOrderViews();
            }
        }
    }

    /**
     * Uses the first local address for the profile's taxi id as the pickup point, but only while
     * the pickup is still auto-detected; the views are redrawn in either case.
     */
    private void selectSavedAddress() {
        ArrayList<PsgrAddr> savedAddrs = App.instance.config.getLocalAddresses(App.instance.preferences.getDeviceProfile().getTaxiId());
        if (savedAddrs.size() > 0 && getTakeOrder().isFromAutoDetected()) {
            getTakeOrder().setFromAddress(savedAddrs.get(0), true);
        }
        refreshOrderViews();
    }

    /**
     * A missing count shows as empty text for online and free cars, but as "0" for nearby cars.
     */
    private void showCarsInfo(TaxiServiceCarsInfo carsInfo) {
        this.carsInfo = carsInfo;
        if(carsInfo != null && carsInfo.getOnline() != null) {
            carsOnlineView.setText(Integer.toString(carsInfo.getOnline()));
        } else{
            carsOnlineView.setText("");
        }
        if(carsInfo != null && carsInfo.getFree() != null) {
            carsFreeView.setText(Integer.toString(carsInfo.getFree()));
        } else{
            carsFreeView.setText("");
        }
        if(carsInfo != null && carsInfo.getNear() != null) {
            carsNearbyView.setText(Integer.toString(carsInfo.getNear()));
        } else{
            carsNearbyView.setText("0");
        }
    }

    private void showServiceName(){
        serviceNameView.setText(App.instance.preferences.getDeviceProfile().getTaxiName());
    }

    private void showCityName(){
        cityView.setText(App.instance.preferences.getDeviceProfile().getSettlementName());
    }

    /**
     * Single redraw entry point, called after any change to the order. Each step reads the order
     * again, and showCostAndOptions may send a cost request when the cached cost no longer
     * matches.
     */
    private void refreshOrderViews() {
        PsgrTakeOrder order = getTakeOrder();
        showFromAddress(order);
        showToAddresses(order);
        showContractor(order);
        showServiceLevel(order);
        showPreorderTime(order);
        showCostAndOptions(order);
        updateCreateButton(order);
        showAddServiceIcons();
    }

    /**
     * Full opacity (255 of 255) and the normal text color selector mark the button as active.
     */
    private void enableCreateButton() {
        createOrderButton.setEnabled(true);
        createOrderButton.getBackground().setAlpha(255);
        createOrderButton.setTextColor(getAppResources().getColorStateList(R.color.selector_create_order_button_text));
    }


    /**
     * Background alpha 100 of 255 (about 39%) plus a translucent white text color mark the button
     * as inactive; setEnabled(false) also blocks clicks.
     */
    private void disableCreateButton() {
        createOrderButton.setEnabled(false);
        createOrderButton.getBackground().setAlpha(100);
        createOrderButton.setTextColor(getAppResources().getColor(R.color.color_white_opacity_40));
    }

    /**
     * A guest without a connection gets an enabled "connect" button, so a tap leads into
     * needsAuthorization. Otherwise the button is enabled only when the pickup address exists and
     * is not empty.
     */
    private void updateCreateButton(PsgrTakeOrder order) {
        if (App.instance.preferences.isGuestMode() && !App.instance.config.isConnected()) {
            createOrderButton.setEnabled(true);
            createOrderButton.getBackground().setAlpha(255);
            createOrderButton.setText(App.instance.getString(R.string.co_connect));
            return;

        } else {
            createOrderButton.setText(R.string.create_order_main_button);
            if  (order.getFromAddress() == null || order.getFromAddress().isEmpty()) {
                disableCreateButton();

            } else {
                enableCreateButton();
            }
        }
    }

    /**
     * A type-2 pickup address uses its own quick-address icon instead of the building icon. With
     * no pickup at all, a profile icon and the default prompt text are shown.
     */
    private void showFromAddress(PsgrTakeOrder order) {
        if (order.getFromAddress() != null) {
            int iconRes = R.drawable.ic_building_active;
            if (order.getFromAddress().getType() == 2) {
                iconRes = order.getFromAddress().getQuickAddressIcon(true);
            }
            fromIcon.setImageResource(iconRes);
            fromAddressMain.setText(order.getFromAddress().getDisplayName());
            // The secondary line is removed from the layout (GONE) when the subtitle is empty, so
            // the main text can take its place.
            if (!order.getFromAddress().getSubtitle().equals("")) {
                fromAddressSecondary.setText(order.getFromAddress().getSubtitle());
                fromAddressSecondary.setVisibility(View.VISIBLE);
            } else {
                fromAddressSecondary.setText("");
                fromAddressSecondary.setVisibility(View.GONE);
            }

        } else {
            fromIcon.setImageResource(R.drawable.ic_profile_normal);
            fromAddressMain.setText(getStringRes(R.string.create_order_from_default));
            fromAddressSecondary.setText("");
            fromAddressSecondary.setVisibility(View.GONE);
        }
    }


    /**
     * The container holds one row per destination followed by one trailing child that is not a
     * row, so the row count is childCount minus 1; rows are reused by index and only added or
     * removed to match the address count.
     */
    private void showToAddresses(final PsgrTakeOrder order) {
        // An empty destination list gets one empty entry, so at least one row with a prompt is
        // always shown.
        if (order.getToAddresses() == null || order.getToAddresses().size() == 0) {
            order.addToAddress();
        }
        final ArrayList<PsgrAddr> addrs = order.getToAddresses();
        // Drops extra rows from the end, just before the trailing child. For example, 4 rows plus
        // the trailer (childCount 5) with 2 addresses: i=4 removes index 3 and i=3 removes index
        // 2, which leaves rows 0 and 1 and the trailer.
        if (addrs.size() < toAddressesArea.getChildCount()-1) {
            for (int i = toAddressesArea.getChildCount()-1; i > addrs.size(); i--) {
                toAddressesArea.removeViewAt(i-1);
            }
        }
        for (int i=0; i < addrs.size(); i++) {
            PsgrAddr addr = addrs.get(i);
            View rootView;
            ItemViewHolder holder;
            // the last child of the area is not an address row
            if (i > toAddressesArea.getChildCount() - 2) {
                rootView = LayoutInflater.from(getAct()).inflate(R.layout.ad_to_address_row, null);
                holder = new ItemViewHolder();
                holder.icon = (ImageView) rootView.findViewById(R.id.ad_to_address_row_icon);
                holder.title = (TextView) rootView.findViewById(R.id.ad_to_address_row_main_text);
                holder.subtitle = (TextView) rootView.findViewById(R.id.ad_to_address_row_secondary_text);
                holder.badge = (ImageView) rootView.findViewById(R.id.ad_to_address_row_plus_minus_icon);
                holder.arrowIcon = (ImageView) rootView.findViewById(R.id.ad_to_address_row_arrow_top_part);
                rootView.setTag(holder);
                toAddressesArea.addView(rootView, toAddressesArea.getChildCount() - 1);
            } else {
                rootView = toAddressesArea.getChildAt(i);
                holder = (ItemViewHolder) rootView.getTag();
            }
            // The first row has its own background so that it joins up with the pickup block above
            // it.
            if (i == 0) {
                rootView.setBackgroundResource(R.drawable.st_menu_middle1);
            } else {
                rootView.setBackgroundResource(R.drawable.st_menu_addon_normal);
            }
            if (!addr.isEmpty()) {
                int iconRes = R.drawable.ic_building_active;
                // A filled last row gets the finish icon and a filled middle row the building
                // icon; a type-2 address overrides both with its quick-address icon.
                if (i == addrs.size()-1) {
                    iconRes = R.drawable.ic_finish_address_active;
                }
                if (addr.getType() == 2) {
                    iconRes = addr.getQuickAddressIcon(true);
                }
                holder.icon.setImageResource(iconRes);
                holder.title.setText(addr.getDisplayName());
                // The subtitle is hidden when it is empty or just repeats the title.
                if (!addr.getSubtitle().equals("") && !addr.getSubtitle().equals(addr.getDisplayName())) {
                    holder.subtitle.setText(order.getToAddresses().get(i).getSubtitle());
                    holder.subtitle.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitle.setText("");
                    holder.subtitle.setVisibility(View.GONE);
                }
            } else {
                holder.icon.setImageResource(R.drawable.ic_finish_address_normal);
                holder.title.setText(getStringRes(R.string.create_order_to_default));
                holder.subtitle.setText("");
                holder.subtitle.setVisibility(View.GONE);
            }
            // The connecting arrow is drawn under every row except the last.
            if (i == addrs.size() -1) {
                holder.arrowIcon.setVisibility(View.GONE);
            } else {
                holder.arrowIcon.setVisibility(View.VISIBLE);
            }

            // The index is copied into a final local so each row's listener opens the map picker
            // for its own destination slot.
            final int index = i;
            rootView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (needsAuthorization()) { return; }
                    getAct().showFindAddressOnMap(12, false, index);
                }
            });
            // Badges are cleared first, because reused rows may still hold an icon and listener
            // from an earlier render.
            holder.badge.setVisibility(View.INVISIBLE);
            holder.badge.setImageBitmap(null);
            holder.badge.setOnClickListener(null);
            // On the last row, a filled address gets a plus badge and an empty one gets a minus
            // badge, unless it is the only row, which gets no badge. Every other row gets a minus
            // badge.
            if (i == addrs.size() -1) {
                if (!addr.isEmpty()) {
                    holder.badge.setVisibility(View.VISIBLE);
                    holder.badge.setImageResource(R.drawable.st_plus_icon);
                    holder.badge.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Adds an empty destination and inflates its row right away;
                            // refreshOrderViews then finds that the row exists and reuses it
                            // instead of adding another.
                            order.addToAddress();
                            View rootView = LayoutInflater.from(getAct()).inflate(R.layout.ad_to_address_row, null);
                            ItemViewHolder holder = new ItemViewHolder();
                            holder.icon = (ImageView) rootView.findViewById(R.id.ad_to_address_row_icon);
                            holder.title = (TextView) rootView.findViewById(R.id.ad_to_address_row_main_text);
                            holder.subtitle = (TextView) rootView.findViewById(R.id.ad_to_address_row_secondary_text);
                            holder.badge = (ImageView) rootView.findViewById(R.id.ad_to_address_row_plus_minus_icon);
                            holder.arrowIcon = (ImageView) rootView.findViewById(R.id.ad_to_address_row_arrow_top_part);
                            rootView.setTag(holder);
                            toAddressesArea.addView(rootView, toAddressesArea.getChildCount() - 1);
                            refreshOrderViews();
                        }
                    });
                } else if (addrs.size() != 1) {
                    holder.badge.setVisibility(View.VISIBLE);
                    holder.badge.setImageResource(R.drawable.st_minus_icon);
                    final int removeIndex = i;
                    holder.badge.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The address and its row are removed at the same index, so rows stay
                            // aligned with the order's list before the redraw.
                            order.removeToAddress(removeIndex);
                            toAddressesArea.removeViewAt(removeIndex);
                            refreshOrderViews();
                        }
                    });
                }
            } else {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setImageResource(R.drawable.st_minus_icon);
                final int removeIndex = i;
                holder.badge.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        order.removeToAddress(removeIndex);
                        toAddressesArea.removeViewAt(removeIndex);
                        refreshOrderViews();
                    }
                });
            }
        }
    }

    /**
     * With a contract set, the icon is shown selected (hidden under tariff 2.0) and the name of
     * the contractor with the matching id is displayed. Without one, the icon appears only when
     * contractors exist and the name is blanked.
     */
    private void showContractor(PsgrTakeOrder order) {
        ArrayList<PsgrContractor> contractors = App.instance.config.getContractors();
        PsgrSessionParam param = App.instance.config.getSessionParam();
        boolean isTariff20 = param.isTariff20();
        if (order.getContractId() > 0) {
            contractorIcon.setVisibility(isTariff20 ? View.GONE : View.VISIBLE);
            contractorIcon.setSelected(true);
            for (PsgrContractor contractor : contractors) {
                if (contractor.getId() == order.getContractId()) {
                    contractorName.setVisibility(View.VISIBLE);
                    contractorName.setText(contractor.getContractorName());
                    break;
                }
            }
        } else {
            if (contractors.size() > 0) {
                contractorIcon.setVisibility(isTariff20 ? View.GONE : View.VISIBLE);
                contractorIcon.setSelected(false);
            } else {
                contractorIcon.setVisibility(View.GONE);
                contractorIcon.setSelected(false);
            }
            contractorName.setVisibility(View.INVISIBLE);
            contractorName.setText("");
        }

    }

    /**
     * A positive order time means a preorder; its text and the selected icon are shown, and
     * otherwise the time view is made INVISIBLE so the layout keeps its space.
     */
    private void showPreorderTime(PsgrTakeOrder order) {
        if (order.getOrderTime() > 0) {
            preorderIcon.setSelected(true);
            preorderTimeView.setText(order.getOrderTimeText());
            preorderTimeView.setVisibility(View.VISIBLE);
        } else {
            preorderIcon.setSelected(false);
            preorderTimeView.setText("");
            preorderTimeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Under tariff 2.0 the label comes from the service level resolved for the order, and that
     * level's car class id is copied onto the order. Otherwise the label is "standard" when the
     * order's car class mask equals the reference mask, and "econom" in all other cases, including
     * an empty reference.
     */
    private void showServiceLevel(PsgrTakeOrder order) {
        PsgrSessionParam param = App.instance.config.getSessionParam();
        if (param.isTariff20()) {
            long serviceLevelId = order.resolveServiceLevel();
            HashMap<Long, PsgrServiceLevel> levels = App.instance.config.getServiceLevels();
            PsgrServiceLevel level = levels.get(serviceLevelId);
            // fall back to the first known service level
            if (level == null) {
                // Falls back to the first level that the HashMap iteration gives; that order is
                // not defined by HashMap. The fallback is also saved to the order, so later
                // renders resolve it directly. An empty map leaves level null and the label
                // unchanged.
                for (long id : levels.keySet()) {
                    level = levels.get(id);
                    order.setServiceLevel(level);
                    break;
                }
            }

            if (level != null) {
                CarClass carClass = level.getCarClass();
                if (carClass != null) {
                    order.setCarClassId(carClass.getCarClassId());
                }
                classTextView.setText(level.getLevelName());
                // Levels with a positive id show their name; others show a cash or cashless label
                // taken from the level's payment flag.
                if (level.getId() > 0) {
                    classTextView.setText(level.getLevelName());
                } else {
                    classTextView.setText(
                            level.isCashless() ?
                            App.instance.getString(R.string.co_cashless) :
                            App.instance.getString(R.string.co_cash)
                    );
                }
            }
        } else {
            PsgrRefCarClass refCarClass = App.instance.config.getRefCarClass();
            if (!refCarClass.isEmpty()) {
                if (order.getCarClassMask() == refCarClass.getMask()) {
                    classTextView.setText(R.string.order_params_class_standard);
                } else {
                    classTextView.setText(R.string.order_params_class_econom);
                }
            } else {
                classTextView.setText(R.string.order_params_class_econom);
            }
        }
    }

    /**
     * The discount icon reflects whether any bonuses are used, and the double-rate mark follows
     * the session's double tariff flag. The cost is then either shown from the cache or requested
     * again.
     */
    private void showCostAndOptions(PsgrTakeOrder order) {
        if (order.getUsedBonuses() != 0) {
            discountIcon.setSelected(true);
        } else {
            discountIcon.setSelected(false);
        }
        if (App.instance.config.getSessionParam().getDoubleTariff() == 1) {
            costPanel.setDoubleRateVisible(true);
        } else {
            costPanel.setDoubleRateVisible(false);
        }

        if (isCostOutdated()) {
            // A cost can be requested only with a pickup point, at least one destination and at
            // least two positions; otherwise the bonus-only panel or an empty cost is shown.
            if (order.getFromAddress() == null || order.getToAddresses() == null || order.getToAddresses().size() <= 0 || order.getPositions() == null || order.getPositions().size() < 2) {
                showCost(null, true);
            } else {
                // The area is hidden without animation and the cost id is cleared while waiting
                // for event 20 to deliver the new cost.
                hideCostArea(false);
                order.setCostId(-1);
                RequestSender.sendCalcCost(getAct(), order);
            }
        } else {
            showCost(lastCostResult, false);
        }

    }

    /**
     * The cache is stale when there is no cached result, the addresses are missing, the contractor
     * differs from the one used for the calculation, or the positions differ in count or in any
     * element by equals. For example, 2 cached positions against 3 in the order is stale.
     */
    private boolean isCostOutdated() {
        PsgrTakeOrder order = getTakeOrder();
        if (lastCostResult == null || order.getFromAddress() == null || order.getToAddresses() == null || order.getToAddresses().size() == 0) {
            return true;
        }
        if (lastCostResult == null || order.getFromAddress() == null || order.getToAddresses() == null || order.getToAddresses().size() <= 0 || order.getContractId() != lastCostResult.getContractorId()) {
            return true;
        }
        ArrayList<PsgrPosition> costPositions = lastCostResult.getPositions();
        ArrayList<PsgrPosition> orderPositions = order.getPositions();
        if (costPositions == null || orderPositions == null || costPositions.size() != orderPositions.size()) {
            return true;
        }
        for (int i=0; i < lastCostResult.getPositions().size(); i++) {
            if (!costPositions.get(i).equals(orderPositions.get(i))) {
                return true;
            }
        }
        return false;
    }


    /**
     * With a cost and complete addresses, the result is labelled with the pickup and the last
     * destination, the bonus discount is applied, and the panel is bound with its cost and
     * distance. Otherwise a zero-cost panel is shown only when bonuses or a double tariff apply,
     * and the order's cost id is cleared.
     */
    private void showCost(PsgrCalcCostResult cost, boolean animate) {
        PsgrTakeOrder order = getTakeOrder();
        PsgrSessionParam param = App.instance.config.getSessionParam();
        if (cost != null && order.getFromAddress() != null && order.getToAddresses().size() != 0) {
            cost.setFrom(order.getFromAddress().getAddressName());
            cost.setTo(order.getToAddress(order.getToAddresses().size() - 1).getAddressName());
            cost.setDiscount(order.getUsedBonuses());
            costPanel.bind(this, order.getUsedBonuses(), cost.getCost(), Long.valueOf(cost.getDistance()), locale, cost);
            showCostArea(animate);

        } else {
            if(order.getUsedBonuses() != 0 || param.getDoubleTariff() == 1) {
                costPanel.bind(this, order.getUsedBonuses(), 0.0, null, locale, null);
                showCostArea(animate);
            } else {
                hideCostArea(true);
            }
            order.setCostId(-1);
        }
    }

    /**
     * The area is made visible before its animation starts, so the animation runs on a visible
     * view; the end listener sets the same visibility again.
     */
    private void showCostArea(boolean animate){
        if (animate) {
            mainCostArea.clearAnimation();
            Animation slideUp = AnimationUtils.loadAnimation(getAct(), R.anim.anim_slide_out_bounce);
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mainCostArea.setVisibility(View.VISIBLE);
                }
            });
            mainCostArea.setVisibility(View.VISIBLE);
            mainCostArea.startAnimation(slideUp);
        } else {
            mainCostArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The animated hide runs only when the area is visible, and it sets GONE when the animation
     * ends, so the area stays on screen while it slides. The non-animated path sets GONE at once.
     */
    private void hideCostArea(boolean animate) {
        if(animate) {
            if (mainCostArea.getVisibility() == View.VISIBLE) {
                mainCostArea.clearAnimation();
                Animation slideDown = AnimationUtils.loadAnimation(getAct(), R.anim.anim_slide_in);
                slideDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mainCostArea.setVisibility(View.GONE);
                    }
                });
                mainCostArea.startAnimation(slideDown);
            }

        } else {
            mainCostArea.setVisibility(View.GONE);
        }
    }

    /**
     * The null check covers calls made before onCreateView has bound the badge; a count of zero
     * hides the badge.
     */
    void updateOrdersIndicator() {
        ArrayList orders = App.instance.config.getOrders();
        if (ordersIndicator!=null) {
            if (orders.size() > 0) {
                ordersIndicator.setText("" + orders.size());
                ordersIndicator.setVisibility(View.VISIBLE);
            } else {
                ordersIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the pickup address location when it has one, and otherwise the last known device
     * location, together with the profile's taxi id.
     */
    void requestNearbyCars() {
        Location location = App.instance.preferences.getLastLocation();
        PsgrTakeOrder takeOrder = getTakeOrder();
        if (takeOrder != null){
            PsgrAddr addr = takeOrder.getFromAddress();
            if (addr != null){
                Location addrLoc = addr.getLocation();
                if (addrLoc != null){
                    location = addrLoc;
                }
            }
        }

        RequestSender.sendTaxiServiceCarsInfo(getAct(),
                location,
                App.instance.preferences.getDeviceProfile().getTaxiId());
    }

    /**
     * Rebuilds the icon row on each call: it clears it, then adds one icon for each service whose
     * count is not zero, whatever the count is.
     */
    void showAddServiceIcons() {
        PsgrTakeOrder order = getTakeOrder();
        addServicesArea.removeAllViews();
        for (String addService : order.getServiceCounts().keySet()) {
            if (order.getServiceCount(addService) == 0) {continue;}
            int iconId = AddService.getIconResource(addService, 1);
            ImageView newIcon = (ImageView) LayoutInflater.from(getAct()).inflate(R.layout.block_add_service_icon, addServicesArea, false);
            newIcon.setImageResource(iconId);
            addServicesArea.addView(newIcon);
        }

    }
}
