/*
 * Drives the order status screens. A static factory picks a subclass from the order status, and
 * createOrderView builds the shared layout: sliding drawer, cost plate, addresses, a four-digit
 * countdown and a map container, with the subclass layout embedded in it. onResume sets
 * status-dependent visibility, rebuilds the map and starts polling through one Handler, and
 * onPause removes every task from that Handler. Network replies reach onEvent, which reloads the
 * order or route from App.instance.config and redraws markers, the route or the whole screen. The
 * order is read lazily from the arguments and replaced by checkOrderInList whenever the order list
 * holds a copy with the same id.
 */
package est.taxi.android.ui.fragments;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import est.map.source.GoogleSatelliteSource;
import est.map.source.OsmSource;
import est.map.source.TileSource;
import est.map.source.TopoTileSource;
import est.map.source.YandexSource;
import est.map.view.EstMapView;
import est.map.view.MapController;
import est.map.view.MapHost;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.estflipper.views.FlipView;
import est.taxi.android.json.MapCarInfo;
import est.taxi.android.json.MapParkingInfo;
import est.taxi.android.json.OrderRoute;
import est.taxi.android.json.PdaAddress;
import est.taxi.android.json.PsgrSessionParam;
import est.taxi.android.json.RoutePoint;
import est.taxi.android.json.responses.MapCityInfo;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.ui.balloon.CarOverlay;
import est.taxi.android.ui.balloon.CheckpointOverlay;
import est.taxi.android.ui.balloon.FinishOverlay;
import est.taxi.android.ui.balloon.OverlayManager;
import est.taxi.android.ui.balloon.ParkingMarkerOverlay;
import est.taxi.android.ui.balloon.RoutePathOverlay;
import est.taxi.android.ui.balloon.StartMarkerOverlay;
import est.taxi.android.ui.views.CostPlate;
import est.taxi.android.ui.views.MultiDirectionSlidingDrawer;
import est.taxi.android.utils.MessageUtils;
import est.taxi.android.utils.PreferencesUtils;
import est.taxi.android.utils.ResponseChecker;

import java.util.ArrayList;

/**
 * Base for order status fragments: sliding drawer with order info, countdown timer and map.
 */
public abstract class OrderStatusParentFragment extends BaseActionBarFragment {

    /**
     * Digit 0 holds units of seconds, 1 tens of seconds, 2 units of minutes and 3 tens of minutes;
     * updateTimer fills them in that order.
     */
    private FlipView[] digitViews = new FlipView[4]; // timer flipViews
    private LinearLayout timerArea;
    /**
     * Read from config in createOrderView; it supplies the elapsed time for the countdown and the
     * double-tariff flag for the cost plate.
     */
    private PsgrSessionParam sessionParam;

    public MultiDirectionSlidingDrawer slidingDrawer;
    private LinearLayout bottomDumpArea;
    private View cancelOrderButton;
    private TextView statusText;

    /**
     * Offset at which the last slide animation started; drawerScrollListener ignores changes of
     * 0.01 or less from it, and animateDrawerSlide uses it as the animation's start point.
     */
    private float lastSlideOffset = 0; // last sliding offset.
    /**
     * Kept so a slide animation still running can be cancelled before the next one begins.
     */
    private TranslateAnimation slideAnimation; // translate animation of bottomDumpArea on slide up/down

    private TextView addressFromView; // start address
    private TextView addressToView; // end address

    /**
     * Holds App.instance.preferences; only getMapType() is read through it, to choose the tile
     * source and the attribution block.
     */
    private PreferencesUtils mapType;

    private LinearLayout mainInfoArea;
    private LinearLayout costPlate;
    private CostPlate costPlateHelper; // helper for costPlate

    /**
     * Runs every repeating task on the looper of the thread that builds the fragment; each task is
     * removed by name before being reposted or in onPause.
     */
    private Handler handler = new Handler();


    // init each status fragment from here

    public static OrderStatusParentFragment createForOrder(PsgrOrder order) {
        // Maps the order status to a screen. Statuses 1 and 11–14 depend on whether tariff time
        // remains, 2, 4, 6 and 8 share CarIsGoingFragment, and any unlisted status falls back to
        // DummyOrderStatusFragment.
        OrderStatusParentFragment fragment;


        switch (order.getStatus()){
            case 1:
            case 11:
            case 12:
            case 13:
            case 14: {
                // Remaining time is the order's tariff time minus the session's elapsed time. For
                // example, 300000 minus 300000 gives 0, which picks ContinueWaitForCarFragment,
                // while an elapsed time of 299000 leaves 1000 and picks NearestCarsListFragment.
                if ((order.getTariffTime() - App.instance.config.getSessionParam().getElapsedTime()) <= 0) {
                    // time is over
                    fragment = ContinueWaitForCarFragment.newInstance(order);
                } else {
                    fragment = NearestCarsListFragment.newInstance(order);
                }
                break;
            }

            case 2:
            case 4:
            case 6: {
                fragment = CarIsGoingFragment.newInstance(order);
                break;
            }

            case 3: {
                fragment = CarIsHereFragment.newInstance(order);
                break;
            }

            case 7: {
                fragment = CarIsWaitingFragment.newInstance(order);
                break;
            }

            case 8: {
                fragment = CarIsGoingFragment.newInstance(order);
                break;
            }

            case 15: {
                fragment = ResetForSaleFragment.newInstance(order);
                break;
            }

            default: {
                fragment = DummyOrderStatusFragment.newInstance(order);
            }
        }

        return fragment;
    }




    /**
     * Called when some event (responce) happens. Reload data for some pages.

     * @param event event instance, as usual.
     */
    @Override
    public void onEvent(ArgsBuilder event) {
        // Event 30: on success, this order is looked up again by id in config and the status
        // screen is reopened for it unless it is finished. On failure, the error text is shown if
        // there is one.
        if (event.code == 30) {
            hideLoader();
            if (ResponseChecker.isSuccess(event)) {
                // check for order and show on it:
                PsgrOrder updateOrder = App.instance.config.getOrder(getOrder().getId());
                if (updateOrder != null && !updateOrder.isFinished()) {
                    getAct().showOrderStatus(updateOrder, true);
                }

                Logger.debug("OrderStatusParentFrgmnt", "Broadcast received - order state updated");
            } else if (event.text != null) {
                Toast.makeText(getAct(), event.text, Toast.LENGTH_SHORT).show();
            }
        }else if (event.code == 31) {
            // Event 31 refreshes the local order from the order list; that step can also leave the
            // screen when the order has disappeared.
            if (ResponseChecker.isSuccess(event)) {
                checkOrderInList();
                Logger.debug("OrderStatusParentFrgmnt", "Broadcast received - order state updated");
            } else if (event.text != null) {
                Toast.makeText(getAct(), event.text, Toast.LENGTH_SHORT).show();
            }
        }else if (event.code == 21) {
            // Event 21 hides the loader either way; on success it returns to the call-taxi screen,
            // and otherwise it shows the error text in a message dialog.
            hideLoader();
            if (ResponseChecker.isSuccess(event)) {
                getAct().navigateToCallTaxi();
                Logger.debug("OrderStatusParentFrgmnt", "Broadcast received - order canceled");
            } else if (event.text != null) {
                MessageUtils.showMessage(getAct(), event.text);
            }
        } else if (event.code == 3) {
            // Event 3 only re-checks the order list.
            checkOrderInList();
        }

        // A second, independent if chain, checked even after a branch above has run. Codes 15 and
        // 16 on success restart polling and redraw through refreshOrderState.
        if (event.code == 15)
        {
            if (ResponseChecker.isSuccess(event)) {
                refreshOrderState();
            }
        } else if (event.code == 16) {
            if (ResponseChecker.isSuccess(event)) {
                refreshOrderState();
            }
        } else if (event.code == 13)
        {
            if (ResponseChecker.isSuccess(event)) {
                // Event 13 on success draws the route locations now held in config.
                drawRoute(App.instance.config.getOrderRoute().getLocations());
            }
        } else if (event.code == 36)
        {
            // Event 36 refreshes whatever the response's success state.
            refreshOrderState();
        }
    }


    /**
     * Create activity, fill it, create map (google), set status specific actions. Show all items with actual data.
     */
    public View createOrderView(LayoutInflater inflater, ViewGroup container, int childLayoutId){

        // Read once here for the status text; the later helpers call getOrder() themselves.
        PsgrOrder order = getOrder();

        // Inflates the shared parent layout; the subclass layout is inserted into its sub-screen
        // container further down.
        View mainView = super.inflateWithMenu(inflater, container, R.layout.fr_parent_order_status);

        // find sliding panel
        slidingDrawer = (MultiDirectionSlidingDrawer) mainView.findViewById(R.id.fr_parent_order_status_sliding_dragger);
        // Drawer movement drives the bottom dump area's slide animation through
        // drawerScrollListener.
        slidingDrawer.setOnDrawerRealScrollListener(drawerScrollListener);

        // bottom dump area
        bottomDumpArea = (LinearLayout) mainView.findViewById(R.id.fr_parent_order_status_bottom_dump_area);
        statusText = (TextView) mainView.findViewById(R.id.fr_parent_order_status_status_text);
        cancelOrderButton = mainView.findViewById(R.id.fr_parent_order_status_cancel_order);
        cancelOrderButton.setOnClickListener(cancelClickListener);

        // autoinfo
        addressFromView = (TextView) mainView.findViewById(R.id.fr_parent_order_status_address_from);
        addressToView = (TextView) mainView.findViewById(R.id.fr_parent_order_status_address_to);
        costPlate = (LinearLayout) mainView.findViewById(R.id.fr_parent_order_status_cost_plate);
        costPlate.setVisibility(View.VISIBLE);

        // timer area
        timerArea = (LinearLayout) mainView.findViewById(R.id.fr_parent_order_status_timer_area);

        digitViews[0] = (FlipView) mainView.findViewById(R.id.fr_parent_order_status_digit0);
        digitViews[1] = (FlipView) mainView.findViewById(R.id.fr_parent_order_status_digit1);
        digitViews[2] = (FlipView) mainView.findViewById(R.id.fr_parent_order_status_digit2);
        digitViews[3] = (FlipView) mainView.findViewById(R.id.fr_parent_order_status_digit3);

        mainInfoArea = (LinearLayout) mainView.findViewById(R.id.fr_parent_order_status_main_info_area);


        // init session params
        sessionParam = App.instance.config.getSessionParam();

        // setup money
        costPlateHelper = new CostPlate(costPlate);
        // setupCostPlate reads sessionParam and costPlateHelper, so both must be assigned before
        // this call.
        setupCostPlate();

        //setup status text
        setStatusText(getStringRes(order.getStatusTextRes()));

        // setup address strings
        fillAddresses();

        // create sub screen
        ViewGroup subScreen = (ViewGroup) mainView.findViewById(R.id.fr_parent_order_status_sub_screen);
        // The child layout is inflated with attachToRoot false and then added by hand. The map,
        // foreground, touch and radar views are looked up only after this, so they can come from
        // the child layout.
        subScreen.addView(inflater.inflate(childLayoutId, subScreen, false));
        mapContainer = (FrameLayout) mainView.findViewById(R.id.fr_child_order_status_map_view);
        foregroundLayer = (FrameLayout) mainView.findViewById(R.id.fr_child_order_status_foreground);

        touchContainer = (FrameLayout) mainView.findViewById(R.id.fr_child_order_status_touch_container);
        // While the radar is active, touchListener consumes touches on this container.
        touchContainer.setOnTouchListener(touchListener);

        radarView = (ImageView) mainView.findViewById(R.id.fr_child_order_status_radar_view);

        // map initialization is done in onResume

        mapType = App.instance.preferences;
        // Seeds currentLocation for setRadarActive and onLocationChanged; setupMap reads it again
        // on every resume.
        currentLocation = App.instance.preferences.getLastLocation();

        return mainView;
    }


    @Override
    public void onResume() {
        // Order matters: checkOrderInList may swap in a fresher order or leave the screen before
        // the status-dependent views, the map and polling are set up from getOrder().
        super.onResume();

        // check and refresh info if order exist in list
        checkOrderInList();

        // update timer on resume
        updateTimerVisibility();

        // update status text
        setStatusText(getStringRes(getOrder().getStatusTextRes()));

        // show hide my "mainInfoArea"
        if (getOrder().getStatus() == 3 || getOrder().getStatus() == 7) {
            // Statuses 3 and 7 hide the main info area, and only status 3 starts dragHintTask,
            // which reopens the drawer every second; every other status shows the area and stops
            // the hint loop.
            setMainInfoVisible(false);
            if (getOrder().getStatus() == 3) {
                handler.post(dragHintTask);
            } else{
                handler.removeCallbacks(dragHintTask);
            }
        } else {
            setMainInfoVisible(true);
            handler.removeCallbacks(dragHintTask);
        }

        // show/hide cancel button
        switch (getOrder().getStatus()) {

            // Statuses not listed in this switch leave the cancel button as it already was.
            case 1:
            case 2: {
                setCancelButtonVisible(true);
                break;
            }

            case 3: {
                setCancelButtonVisible(false);
                break;
            }

            case 4:
            case 6: {
                setCancelButtonVisible(true);
                break;
            }

            case 7:
            case 8:
            case 99:
            case 100: {
                setCancelButtonVisible(false);
                break;
            }

            case 11:
            case 12:
            case 13:
            case 14: {
                setCancelButtonVisible(true);
                break;
            }

            case 15: {
                setCancelButtonVisible(false);
                break;
            }
        }

        // setup map
        setupMap();
        // setupMap has just built a new map view, so resume is called on that fresh instance.
        if(mapView != null)
            mapView.resume();

        // Starts the marker refresh and the polling loops that suit the current status.
        refreshOrderState();
    }


    @Override
    public void onPause() {
        // Every Handler task that onResume or refreshOrderState can start is removed here, so
        // nothing polls while paused. The foreground cover is shown again and stays until setupMap
        // fades it out on the next resume.
        super.onPause();
        if (costPlateHelper != null) {
            costPlateHelper.clear();
        }
        handler.removeCallbacks(timerTask);
        handler.removeCallbacks(dragHintTask);

        // show foreground
        setForegroundVisibility(View.VISIBLE);
        handler.removeCallbacks(carPositionTask);
        handler.removeCallbacks(orderStatusTask);
        if(mapView != null)
            mapView.pause();
    }


    /**
     * Search same order from order list and if it's not exist - finish this activity.
     */
    private void checkOrderInList() {
        // True means no order with this id was found in the config order list.
        boolean ordersEmpty = true;

        for (PsgrOrder nextOrder : App.instance.config.getOrders()) {
            // On a match, the field is replaced with the list's copy, and later getOrder() calls
            // return that copy.
            if (nextOrder.getId() == getOrder().getId()) {
                // renew order
                this.order = nextOrder;
                ordersEmpty = false;
            }
        }
        if (ordersEmpty) {
            // A missing order with status 8 first shows the order-closed message; any missing
            // order then leaves for the call-taxi screen.
            if (getOrder().getStatus() == 8) {
                MessageUtils.showOrderClosedMessage(getAct());
            }
            // check if order exist. if not - finish view.
            getAct().navigateToCallTaxi();
        }
    }

    private void updateTimerVisibility(){
        final int status = getOrder().getStatus();
        // This is the same status set, 1 and 11–14, that createForOrder routes by remaining time
        // and that timerTask keeps counting for.
        if (status == 1 || status == 14 || status == 13
            || status == 12 || status == 11) {
            timerArea.setVisibility(View.VISIBLE);
            // post runs timerTask at once, and the task then reschedules itself every second.
            handler.post(timerTask);
        }else{
            timerArea.setVisibility(View.GONE);
            handler.removeCallbacks(timerTask);
        }
    }

    public void onLocationChanged(Location newLocation) {
        // first  of all close bottom panel
        slidingDrawer.close();
        moveMapTo(newLocation);
    }
    public void moveMapTo(Location newLocation) {
        // Until setupMap has built a controller, the call does nothing.
        if (mapController != null) {
            mapController.moveTo(newLocation.getLatitude(), newLocation.getLongitude(), 14f);
        }
    }

    /**
     * Update timer text to current values
     */
    private void updateTimer(long timeRemain) {
        // Converts milliseconds to mm:ss digits. For example, 125000 becomes 125 seconds, so sec
        // is 5 and min is 2, and the digits read 0 2 : 0 5.
        long msec = timeRemain;

        msec /= 1000;
        long sec = msec % 60;
        msec /= 60;
        long min = msec;
        digitViews[0].flipTo((int) (sec % 10));
        digitViews[1].flipToDigit((int) (sec / 10), true);
        digitViews[2].flipTo((int) (min % 10));
        digitViews[3].flipTo((int) (min / 10));
    }


    private void setupCostPlate(){
        // A double-tariff flag of 1 shows the double-rate mark, and any other value hides it.
        costPlateHelper.setHighlighted(false);
        if(sessionParam.getDoubleTariff() == 1){
            costPlateHelper.setDoubleRateVisible(true);
        }else{
            costPlateHelper.setDoubleRateVisible(false);
        }
        // Cost and sum are widened from float to double, and distance is multiplied by 1000 and
        // truncated to a long; for example, 2.5 becomes 2500.
        costPlateHelper.bind(this, Float.valueOf(getOrder().getCost()).doubleValue(), Float.valueOf(getOrder().getSum()).doubleValue(), Long.valueOf((long)(getOrder().getDistance() *1000)), App.instance.config.getLocale(), null);
    }


    /**
     * Setup addresses text views content.
     */
    private void fillAddresses(){
        // Each view keeps its layout text when the from-address or its title is null, or when the
        // destination list is empty.
        if (getOrder() != null) {
            if (getOrder().getFromAddress() != null && getOrder().getFromAddress().getTitle() != null) {
                addressFromView.setText(getOrder().getFromAddress().getTitle());
            }
            if (getOrder().getAddresses() != null && getOrder().getAddresses().size() > 0) {
                    addressToView.setText(getOrder().getAddressesText());
            }
        }
    }

    /**
     * Update status text views.
     */
    private void setStatusText(String text){
        statusText.setText(text);
    }

    //                                              Fields, boolean and listeners

    private MultiDirectionSlidingDrawer.OnDrawerRealScrollListener drawerScrollListener = new MultiDirectionSlidingDrawer.OnDrawerRealScrollListener() {

        @Override
        public void onDrawerRealScroll(float offset) {
            // Locks on the listener object. A change of 0.01 or less is ignored, so
            // lastSlideOffset only moves when an animation is started.
            synchronized (this) {
                if (Math.abs(lastSlideOffset - offset) > 0.01f) {
                    animateDrawerSlide(offset);
                    lastSlideOffset = offset;
                }
            }
        }
    };

    protected void animateDrawerSlide(final float offset){
        if(slideAnimation != null){
            slideAnimation.cancel();
        }

        // With drawer height H and dump area height h, each value measures how far the drawer's
        // remaining height H - H*offset has entered the last 3h, and is then turned into a Y
        // translation of h minus that value. For example, with H 1000 and h 100, offset 0.5 leaves
        // 500 > 300 and gives translation 100, 0.75 leaves 250 and gives 50, and 0.8 leaves 200
        // and gives 0.
        float fromAlpha;
        float toAlpha;

        // map this values to 1 - start image size
        if(slidingDrawer.getHeight() - slidingDrawer.getHeight()*lastSlideOffset <= bottomDumpArea.getHeight()*3)
            fromAlpha = (bottomDumpArea.getHeight() * 3 - slidingDrawer.getHeight() + slidingDrawer.getHeight()*lastSlideOffset);
        else fromAlpha = 0;

        if(slidingDrawer.getHeight() - slidingDrawer.getHeight()*offset <= bottomDumpArea.getHeight()*3)
            toAlpha = (bottomDumpArea.getHeight() * 3 - slidingDrawer.getHeight() + slidingDrawer.getHeight()*offset);
        else toAlpha = 0;

        // If either end goes past h, both are pinned to h, so the animation has no travel and sits
        // at translation 0.
        if(fromAlpha > bottomDumpArea.getHeight() || toAlpha > bottomDumpArea.getHeight()){
            fromAlpha = bottomDumpArea.getHeight();
            toAlpha = bottomDumpArea.getHeight();
        }

        fromAlpha = bottomDumpArea.getHeight()- fromAlpha;
        toAlpha = bottomDumpArea.getHeight() - toAlpha;

        slideAnimation = new TranslateAnimation(0, 0, fromAlpha, toAlpha);
        // A 15 ms step with fillAfter, so the area stays at the end translation until the next
        // step replaces it.
        slideAnimation.setDuration(15);
        slideAnimation.setFillAfter(true);

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the step ends, an offset outside (0, 1] hides the area and drops the kept
                // translation; an offset inside it makes sure the area is visible.
                if(offset > 0 && offset <= 1) {
                    if (bottomDumpArea.getVisibility() != View.VISIBLE) {
                        bottomDumpArea.setVisibility(View.VISIBLE);
                    }
                }else{
                    bottomDumpArea.clearAnimation();
                    bottomDumpArea.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The same visibility rule is applied at once, before the animation starts.
        if(offset > 0 && offset <= 1) {
            if (bottomDumpArea.getVisibility() != View.VISIBLE) {
                bottomDumpArea.setVisibility(View.VISIBLE);
            }
        }else{
            bottomDumpArea.clearAnimation();
            bottomDumpArea.setVisibility(View.INVISIBLE);
        }

        // Clearing first discards the translation kept from the previous step before the new one
        // begins.
        bottomDumpArea.clearAnimation();
        bottomDumpArea.startAnimation(slideAnimation);
    }


    // timer refresh runnable
    private Runnable timerTask = new Runnable() {

        @Override
        public void run() {
            // Remaining time is tariff time minus session elapsed time. A positive remainder, or
            // any status outside 1 and 11–14, only updates the digits and repeats after a second.
            long diff = getOrder().getTariffTime() - sessionParam.getElapsedTime();
            if (diff > 0 || (getOrder().getStatus() != 1 && getOrder().getStatus() != 14 &&
                    getOrder().getStatus() != 13 && getOrder().getStatus() != 12 &&
                    getOrder().getStatus() != 11)){
                updateTimer(diff);
            }else{
                // When time runs out in a waiting status, the drawer opens and the digits go to
                // zero. Outside ContinueWaitForCarFragment, the screen is rebuilt through
                // showOrderStatus and the loop stops; inside it, the loop keeps ticking at zero.
                if (!slidingDrawer.isOpened()) {
                    slidingDrawer.open();
                }
                updateTimer(0);
                if(!(OrderStatusParentFragment.this instanceof ContinueWaitForCarFragment)) {
                    getAct().showOrderStatus(getOrder(), false);
                    return;
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    // opens the drawer every second while it is closed
    private Runnable dragHintTask = new Runnable() {
        @Override
        public void run() {
            if (!slidingDrawer.isOpened()) {
                slidingDrawer.open();
            }
            // Keeps running until onResume removes it for a status other than 3, or until onPause.
            handler.postDelayed(this, 1000);

        }
    };

    /**
     * Asks for confirmation and cancels the order.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Reacts only to clicks on cancelOrderButton.
            if (v == cancelOrderButton) {
                MessageUtils.showConfirmDialog(getAct(), getStringRes(R.string.order_status_want_to_cancel_order), true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After confirmation, the cancel request is sent and the loader stays up
                        // until an onEvent branch calls hideLoader.
                        RequestSender.sendCancelOrder(getAct(), getOrder());
                        showLoader();
                    }
                });
            }
        }
    };


    public void setMainInfoVisible(boolean visible){
        // GONE rather than INVISIBLE, so the hidden area gives up its layout space.
        if(visible)
            mainInfoArea.setVisibility(View.VISIBLE);
        else
            mainInfoArea.setVisibility(View.GONE);
    }

    public PsgrOrder getOrder() {
        // Reads the order lazily from the "order" argument, trying getArgs() first and falling
        // back to getArguments() only when that is null. Once set, the field is returned as is,
        // including a copy stored by checkOrderInList; the result stays null if neither bundle
        // exists.
        if (order == null) {
            Bundle args = getArgs();
            if (args != null) {
                order = (PsgrOrder) args.getSerializable("order");
            } else {
                args = getArguments();
                if (args != null) {
                    order = (PsgrOrder) args.getSerializable("order");
                }
            }
        }
        return order;
    }

    /**
     * Package-visible cache set by getOrder() and replaced by checkOrderInList.
     */
    PsgrOrder order;

    private void setCancelButtonVisible(boolean visible){
        // INVISIBLE keeps the button's layout space; the click listener is removed as well, so a
        // hidden button cannot start a cancel.
        if(visible) {
            cancelOrderButton.setVisibility(View.VISIBLE);
            cancelOrderButton.setOnClickListener(cancelClickListener);
        }else {
            cancelOrderButton.setVisibility(View.INVISIBLE);
            cancelOrderButton.setOnClickListener(null);
        }
    }

    //                                              onBackPresed logic

    @Override
    public boolean onBackPressed() {
        // Back first closes an open drawer that is not moving and consumes the event; otherwise
        // the base class handles it.
        if (slidingDrawer != null && slidingDrawer.isOpened() && !slidingDrawer.isMoving()) {
            slidingDrawer.close();
            return true;
        }
        return super.onBackPressed();
    }


    //                                                  MAP

    private MapHost mapView;
    private MapController mapController;

    private FrameLayout mapContainer;
    private FrameLayout foregroundLayer;

    private FrameLayout touchContainer;
    private ImageView radarView;
    /**
     * Set by setRadarActive; while true, touchListener consumes touches on touchContainer.
     */
    private boolean radarActive = false;
    /**
     * Last stored location from preferences, used to centre the map when the start address has no
     * coordinates.
     */
    private Location currentLocation;

    /**
     * The four layers live as fields, so their overlays carry over when setupMap builds a new
     * controller and adds them again.
     */
    private OverlayManager addressMarkers = new OverlayManager();
    private OverlayManager carMarkers = new OverlayManager();
    private OverlayManager extraMarkers = new OverlayManager();
    private OverlayManager routeLayer = new OverlayManager();

    /*consumes touches on the touch container while the radar is shown*/
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v == touchContainer) {
                return radarActive;
            }
            return false;
        }
    };

    private void setupMap() {

        TileSource tileSource;

        // Map type 1 and any unknown value use OSM tiles, 2 Yandex, 3 the topo source and 4 Google
        // satellite.
        switch (mapType.getMapType()) {
            case 1:
                tileSource = new OsmSource();
                break;
            case 3:
                tileSource = new TopoTileSource();
                break;
            case 4:
                tileSource = new GoogleSatelliteSource();
                break;
            case 2:
                tileSource = new YandexSource();
                break;
            default:
                tileSource = new OsmSource();
                break;
        }

        // A new controller and map view are built on every resume; any previous view is paused
        // before being replaced.
        mapController = new MapController(getAct());
        currentLocation = App.instance.preferences.getLastLocation();
        // The map starts at zoom 14, centred on the start address when it has coordinates and on
        // the last stored location otherwise.
        if (getOrder().getFromAddress().hasCoordinates()) {
            mapController.initialize(tileSource, getOrder().getFromAddress().getLatitude(), getOrder().getFromAddress().getLongitude(), 14);
        } else {
            mapController.initialize(tileSource, currentLocation.getLatitude(), currentLocation.getLongitude(), 14);
        }

        mapController.setTiltEnabled(false);
        mapController.setRotateEnabled(false);
        mapController.setDensityMode(0, getAct());

        mapController.addOverlay(routeLayer);
        mapController.addOverlay(extraMarkers);
        mapController.addOverlay(addressMarkers);
        mapController.addOverlay(carMarkers);

        if (mapView != null) {
            mapView.pause();
        }
        mapView = new EstMapView(getAct(), true);

        mapView.setController(mapController);
        mapContainer.removeAllViews();
        mapContainer.addView(mapView.getYourSelf(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // shift the map off-screen and bring it back after a short delay
        mapContainer.scrollTo((int) getAct().getWindow().getAttributes().height * -1, 0);
        // The scroll back runs 200 ms later and the map is redrawn then; any exception in that
        // step is caught and dropped.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    mapContainer.scrollTo(0, 0);
                    mapContainer.invalidate();
                    if (mapView != null) {
                        mapView.requestRedraw();
                    }
                } catch (Exception e) {

                }

            }
        }, 200);



        // The OSM attribution block is added only for map type 1, not for the default case that
        // also uses OSM tiles.
        if(mapType.getMapType() == 1) {
            getAct().getLayoutInflater().inflate(R.layout.block_osm_copyright, mapContainer, true);
        }

        // The foreground cover fades 400 ms after setup, after the 200 ms scroll back has run.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                fadeOutForeground();
            }
        }, 400);
    }


    private void fadeOutForeground() {
        // Does nothing when the fragment has no activity; if loading or starting the fade throws,
        // the cover is hidden directly.
        if (getAct() != null) {
            try {
                Animation fadeOut = AnimationUtils.loadAnimation(getAct(), R.anim.anim_fade_out);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Set to INVISIBLE so the cover stays hidden once the fade animation is
                        // gone.
                        foregroundLayer.setVisibility(View.INVISIBLE);
                    }
                });
                foregroundLayer.startAnimation(fadeOut);
            } catch (Exception e) {
                if (foregroundLayer != null) {
                    foregroundLayer.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void setForegroundVisibility(int visibility) {
        if (foregroundLayer != null) {
            // Stops any running fade before the visibility is set directly.
            foregroundLayer.clearAnimation();
            foregroundLayer.setVisibility(visibility);
            foregroundLayer.invalidate();
        }
    }

    private Runnable carPositionTask = new Runnable() {

        @Override
        public void run() {
            try {
                // Requests city map info for the device profile's city id, then repeats every 20
                // seconds; an exception from the request is dropped and the loop continues.
                RequestSender.sendMapCityInfo(getAct(), "" +App.instance.preferences.getDeviceProfile().getCityId());
            } catch (Exception e) {
            }
            handler.postDelayed(this, 20000);
        }
    };

    private Runnable orderStatusTask = new Runnable() {

        @Override
        public void run() {
            // Requests car info for this order every 20 seconds, and only when the car number is
            // not blank.
            if (getOrder().getCarNumber() != null && getOrder().getCarNumber().trim().length() > 0) {
                try {
                    RequestSender.sendMapCarInfo(getAct(), getOrder().getCarNumber());
                } catch (Exception e) {
                }
            }
            handler.postDelayed(this, 20000);
        }
    };

    public void refreshOrderState() {
        // Both loops are removed first, so repeated calls never stack duplicate loops.
        handler.removeCallbacks(carPositionTask);
        handler.removeCallbacks(orderStatusTask);
        // The radar is turned off for every status except 1, 12, 13 and 14.
        if (getOrder().getStatus() != 1 && getOrder().getStatus() != 12 && getOrder().getStatus() != 13 && getOrder().getStatus() != 14) {
            setRadarActive(false);
        }

        switch (getOrder().getStatus()) {
            case 1:
            case 12:
            case 13:
            case 14: {
                loadCarsAndParking();
                refreshMarkers();
                setRadarActive(true);
                // With no markers in the car layer yet, city info is requested at once; otherwise
                // the next request comes after 20 seconds.
                if (carMarkers.size() == 0) {
                    handler.post(carPositionTask);
                } else {
                    handler.postDelayed(carPositionTask, 20000);
                }
                break;
            }
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            // Statuses 2–4 and 6–8 show the address markers, the assigned car and the route, and
            // poll car info every 20 seconds. Any status not in this switch leaves both loops
            // stopped.
            case 8: {
                refreshMarkers();
                refreshCar();
                handler.postDelayed(orderStatusTask, 20000);
                updateRoute();
                break;
            }
        }
    }

    // may be here compare every item with order data and update differences only.
    private void refreshMarkers() {
        // Rebuilds the address layer from scratch. The last destination gets a finish marker and
        // earlier ones get checkpoints; destinations without coordinates are skipped but still
        // count for the index, so with three destinations where the last lacks coordinates, two
        // checkpoints and no finish marker are drawn.
        addressMarkers.clearOverlays();
        if (getOrder().getFromAddress() != null && getOrder().getFromAddress().hasCoordinates()) {
            addressMarkers.addOverlay(new StartMarkerOverlay(getAct(), getOrder().getFromAddress().toLocation(), getOrder().getFromAddress().getTitle()));
        }
        if (getOrder().getAddresses() != null && getOrder().getAddresses().size() > 0) {
            for (int i = 0; i < getOrder().getAddresses().size(); i++) {
                PdaAddress address = (PdaAddress) getOrder().getAddresses().get(i);
                if (address.hasCoordinates()) {
                    if (i == getOrder().getAddresses().size() - 1) {
                        addressMarkers.addOverlay(new FinishOverlay(getAct(), address.toLocation(), address.getTitle()));
                    } else {
                        addressMarkers.addOverlay(new CheckpointOverlay(getAct(), address.toLocation(), address.getTitle()));
                    }
                }
            }
        }
        if(mapView != null)
            mapView.requestRedraw();
    }

    private void updateRoute() {
        // make route first
        ArrayList<Location> points = new ArrayList<Location>();
        // A route is built only when the start and every destination have coordinates and there is
        // at least one destination; otherwise nothing is requested or drawn.
        boolean isRouteMadeMap = true;

        if (getOrder().getFromAddress().hasCoordinates()) {
            points.add(getOrder().getFromAddress().toLocation());
        } else {
            isRouteMadeMap = false;
        }

        if (getOrder().getAddresses().size() > 0) {
            for (PdaAddress address : getOrder().getAddresses()) {
                if (address.hasCoordinates()) {
                    points.add(address.toLocation());
                } else {
                    isRouteMadeMap = false;
                    break;
                }
            }
        } else {
            isRouteMadeMap = false;
        }

        if (isRouteMadeMap) {
            OrderRoute route = App.instance.config.getOrderRoute();
            // check for updating points
            ArrayList<RoutePoint> oldRoutePoints = route.getSourceRoutePoints();
            // The stored source points are compared pairwise by exact coordinate value. The same
            // count with identical points reuses the cached route, and any difference or a
            // different count requests a new one.
            if (oldRoutePoints.size() == points.size()) {
                boolean routeChanged = false;
                for (int i = 0; i < oldRoutePoints.size(); i++) {
                    if (!Double.valueOf(oldRoutePoints.get(i).toLocation().getLatitude()).equals(points.get(i).getLatitude()) || !Double.valueOf(oldRoutePoints.get(i).toLocation().getLongitude()).equals(points.get(i).getLongitude())) {
                        routeChanged = true;
                        break;
                    }
                }
                if (routeChanged) {
                    RequestSender.sendGetRoute(getAct(), points);
                } else {
                    drawRoute(route.getLocations());
                }
            } else {
                RequestSender.sendGetRoute(getAct(), points);
            }
        }
    }

    private void drawRoute(ArrayList<Location> routePoints) {
        // Replaces any previous path with one path overlay; notifyView is skipped until setupMap
        // has built the controller.
        routeLayer.clearOverlays();
        RoutePathOverlay pathOverlay = new RoutePathOverlay(getAct());
        pathOverlay.setLocations(routePoints);
        routeLayer.addOverlay(pathOverlay);
        if (mapController != null) {
            mapController.notifyView();
        }
    }

    private void refreshCar() {
        // Looks up the order's car in config and clears the car layer. A marker is added only when
        // the info is not empty, with its distance measured from the start address when that has
        // coordinates.
        MapCarInfo carInfo = App.instance.config.getCarInfo(getOrder().getCarNumber());
        carMarkers.clearOverlays();
        if (!carInfo.isEmpty()) {
            if (getOrder().getFromAddress().hasCoordinates()) {
                carInfo.updateDistance(getOrder().getFromAddress().toLocation());
            }
            carMarkers.addOverlay(new CarOverlay(getAct(), carInfo));
        }

        if (mapController != null) {
            mapController.notifyView();
        }
    }


    protected void loadCarsAndParking() {
        // Fills the car layer from config city info with cars whose status id is 3 and with
        // parkings holding at least one car. Both kinds share carMarkers, so the size check in
        // refreshOrderState counts parkings too.
        cityInfo = App.instance.config.getCityInfo();

        carMarkers.clearOverlays();
        for (MapCarInfo carInfo : cityInfo.getCars()) {
            if (carInfo.getStatusId() == 3) {
                // set started position
                if (getOrder().getFromAddress().hasCoordinates()) {
                    carInfo.updateDistance(getOrder().getFromAddress().toLocation());
                }
                carMarkers.addOverlay(new CarOverlay(getAct(), carInfo));
            }
        }

        for (MapParkingInfo parkingInfo : cityInfo.getParkings()) {
            if (parkingInfo.getCarCount() > 0) {
                carMarkers.addOverlay(new ParkingMarkerOverlay(getAct(), parkingInfo, true));
            }
        }

        if(mapView != null)
            mapView.requestRedraw();
    }

    /**
     * City info last read by loadCarsAndParking.
     */
    private MapCityInfo cityInfo;

    private void setRadarActive(boolean active) {
        if (radarView != null) {
            if (active) {
                // Only when the radar goes from hidden to shown does this recentre the map on the
                // start address or the last location at zoom 14, set radarActive and start the
                // rotation. If the animation fails to load, the radar is still shown without
                // rotation.
                if (radarView.getVisibility() != View.VISIBLE) {
                    if (getOrder().getFromAddress().hasCoordinates()) {
                        if (mapController != null && getOrder().getFromAddress() != null) {
                            mapController.moveTo(getOrder().getFromAddress().getLatitude(), getOrder().getFromAddress().getLongitude(), 14f);
                        }
                    } else if (mapController != null) {
                        mapController.moveTo(currentLocation.getLatitude(), currentLocation.getLongitude(), 14f);
                    }

                    radarActive = true;
                    radarView.clearAnimation();

                    try {
                        Animation animation = AnimationUtils.loadAnimation(getAct(), R.anim.anim_radar_rotation);
                        radarView.startAnimation(animation);
                    } catch (Exception e) {
                    }

                    radarView.setVisibility(View.VISIBLE);
                }
            } else {
                // Turning the radar off always clears the flag, stops the rotation and hides the
                // view.
                radarActive = false;
                radarView.clearAnimation();
                radarView.setVisibility(View.GONE);
            }
        }
    }

}
