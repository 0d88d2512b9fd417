/*
 * Lets the user pick an order address in one of two ways: by panning a map, whose center is
 * reverse-geocoded onto the main button, or by searching and choosing from a list in a sliding
 * drawer. onCreateView reads the mode and stop position from the arguments and wires the views.
 * onResume rebuilds the map, draws the pickup, stop and current-location markers, and shows the
 * address already set or a stored one. Requests go out through RequestSender, and their results
 * come back through onEvent, keyed by code, mostly as data held in the App config. Mode 11 writes
 * the choice to the order's from address; mode 12 writes it to the stop at toAddressPosition.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import est.map.data.GeoPoint;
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
import est.taxi.android.json.OrderRoute;
import est.taxi.android.json.PsgrAddr;
import est.taxi.android.json.PsgrAddrContainer;
import est.taxi.android.json.RoutePoint;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.network.socket_requests.PsgrTakeOrder;
import est.taxi.android.ui.SlidingMenuManager;
import est.taxi.android.ui.components.AddressAdapter;
import est.taxi.android.ui.balloon.CheckpointOverlay;
import est.taxi.android.ui.balloon.FinishOverlay;
import est.taxi.android.ui.balloon.LocationOverlay;
import est.taxi.android.ui.balloon.OverlayManager;
import est.taxi.android.ui.balloon.RoutePathOverlay;
import est.taxi.android.ui.balloon.StartMarkerOverlay;
import est.taxi.android.ui.views.MultiDirectionSlidingDrawer;
import est.taxi.android.utils.AppUtils;
import est.taxi.android.utils.ErrorReporter;
import est.taxi.android.utils.PreferencesUtils;
import est.taxi.android.utils.ResponseChecker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads and writes the shared order returned by getTakeOrder, while the map, the drawer and the
 * search list all feed the same selectedAddress and main button.
 */
public class FindAddressOnMapFragment extends BaseActionBarFragment {

    private static final String LOG_TAG = "FindAddressOnMapParentF";
    /**
     * Argument keys written by newInstance; onCreateView requires all three and throws when any is
     * missing.
     */
    private static final String BUNDLE_FRAGMENT_MODE = "BUNDLE_FRAGMENT_MODE";
    private static final String BUNDLE_TO_ADDRESS_POSITION = "BUNDLE_TO_ADDRESS_POSITION";
    private static final String BUNDLE_IS_TOP_SCREEN = "BUNDLE_IS_TOP_SCREEN";

    /**
     * Ids accepted by setTopButtonState, one for each filter toggle in the top panel.
     */
    private static final int TOP_BUTTON_PLANE = 1;
    private static final int TOP_BUTTON_TRAIN = 2;
    private static final int TOP_BUTTON_HOUSE = 3;
    private static final int TOP_BUTTON_TARGET = 4;

    /**
     * Both stay -1 until onCreateView copies them from the arguments. A toAddressPosition of -1
     * makes showStopOverlays skip no stop and keeps restoreLastAddress from opening the drawer.
     */
    private int fragmentMode = -1;
    private int toAddressPosition = -1;
    /**
     * Last drawer offset applied to the search and bottom areas; the slide methods animate from
     * it, so drawerScrollListener updates it only after calling them.
     */
    private float drawerPosition = 0.0f;
    private boolean isTopScreen = false;

    /**
     * Filter flags that setTopButtonState keeps in step with the top buttons; refreshAddressList
     * reads them to choose which groups to list.
     */
    private boolean planeSelected = false;
    private boolean trainSelected = false;
    private boolean houseSelected = false;
    private boolean targetSelected = false;

    private MapHost mapView;
    private MapController mapController;

    /**
     * All base overlays
     */
    private OverlayManager mapOverlays = new OverlayManager();

    /**
     * Route path overlay
     */
    private OverlayManager routeOverlays = new OverlayManager();

    private FrameLayout mapContainer;
    private ImageView progressView;
    private FrameLayout foregroundLayer;
    private FrameLayout touchContainer;
    private Button mainButton;
    private ImageView mainButtonImage;
    private PreferencesUtils mapSettings;
    private Location currentLocation;
    private LocationOverlay currentLocationOverlay;
    /**
     * Map center waiting to be geocoded while an earlier lookup is still out; only the newest one
     * is kept, and it is sent when the code 11 event arrives.
     */
    private Location pendingLocation = null;
    private PsgrAddr selectedAddress;
    /**
     * True from sending a reverse geocode until a code 11 event arrives with no pendingLocation
     * left to send.
     */
    private boolean locationRequested = false;
    /**
     * Guards showProgress so repeated calls do not restart the spinner.
     */
    private boolean isProgressShown = false;
    private AddressAdapter addressAdapter;
    /**
     * The adapter is given this same list in setupAddressList, so clearing or filling it and then
     * calling notifyDataSetChanged changes the shown search results without a new adapter.
     */
    private ArrayList<PsgrAddr> searchResults = new ArrayList<>();
    /**
     * Search requests sent and not yet answered; searchRunnable raises it and each code 24 event
     * lowers it.
     */
    private int pendingRequests = 0;
    /**
     * searchQuery follows the typed text on every change, while lastSearchQuery holds the text of
     * the last request actually sent; a code 24 response is shown only when its pattern equals
     * lastSearchQuery.
     */
    private String searchQuery = "";
    private String lastSearchQuery = "";
    /**
     * Last successful search response; the continue button compares its pattern with searchQuery.
     */
    private PsgrAddrContainer addressContainer;
    private Handler handler = new Handler();
    private ListView addressList;
    private Button continueButton;
    private EditText searchEditText;
    private View footerView;
    private ImageView clearButton;
    private MultiDirectionSlidingDrawer slidingDrawer;
    private LinearLayout searchArea;
    private LinearLayout bottomDumpArea;
    private View handleView;
    private ImageView backButton2;
    private ImageView smallArrow;
    private TranslateAnimation searchAreaAnimation;
    private TranslateAnimation bottomAreaAnimation;
    private TextView selectFromListView;
    private View rootView;

    private ImageButton planeButton;
    private ImageButton trainButton;
    private ImageButton houseButton;
    private ImageButton targetButton;

    /**
     * The only supported way to create the fragment, since onCreateView throws unless all three
     * arguments are present.
     */
    public static FindAddressOnMapFragment newInstance(int mode, int toAddressPosition, boolean isTopScreen) {
        FindAddressOnMapFragment fragment = new FindAddressOnMapFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_FRAGMENT_MODE, mode);
        args.putInt(BUNDLE_TO_ADDRESS_POSITION, toAddressPosition);
        args.putBoolean(BUNDLE_IS_TOP_SCREEN, isTopScreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void adjustActionBarPadding() {
        // Pads the root view's top by the status bar height so the content starts below it.
        View actionBar = getActionBarView();
        if (actionBar != null) {
            actionBar.setPadding(
                    0, getAct().getStatusBarManager().getStatusBarHeight(), 0, 0
            );
        }
    }

    @Override
    protected View getActionBarView() {
        return rootView;
    }

    /**
     * Sets one toggle's icon, selected state and flag together, then rebuilds the lists from all
     * four flags; an unknown id changes nothing, but the list is still rebuilt.
     */
    private void setTopButtonState(int button, boolean state) {
        switch (button) {
            case TOP_BUTTON_PLANE: {
                if (state) {
                    planeButton.setImageResource(R.drawable.ic_top_panel_button_plane_black);
                    planeButton.setSelected(true);
                    planeSelected = true;
                } else {
                    planeButton.setImageResource(R.drawable.ic_top_panel_button_plane);
                    planeButton.setSelected(false);
                    planeSelected = false;
                }
            }
            break;
            case TOP_BUTTON_TRAIN: {
                if (state) {
                    trainButton.setImageResource(R.drawable.ic_top_panel_button_train_black);
                    trainButton.setSelected(true);
                    trainSelected = true;
                } else {
                    trainButton.setImageResource(R.drawable.ic_top_panel_button_train);
                    trainButton.setSelected(false);
                    trainSelected = false;
                }
            }
            break;
            case TOP_BUTTON_HOUSE: {
                if (state) {
                    houseButton.setImageResource(R.drawable.ic_top_panel_button_house_black);
                    houseButton.setSelected(true);
                    houseSelected = true;
                } else {
                    houseButton.setImageResource(R.drawable.ic_top_panel_button_house);
                    houseButton.setSelected(false);
                    houseSelected = false;
                }
            }
            break;
            case TOP_BUTTON_TARGET: {
                if (state) {
                    targetButton.setImageResource(R.drawable.ic_top_panel_button_target_black);
                    targetButton.setSelected(true);
                    targetSelected = true;
                } else {
                    targetButton.setImageResource(R.drawable.ic_top_panel_button_target);
                    targetButton.setSelected(false);
                    targetSelected = false;
                }
            }
            break;
        }

        refreshAddressList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateWithMenu(inflater, container, R.layout.fr_parent_find_address_on_map);
        // All three keys must be present, because Bundle getters would otherwise quietly return
        // defaults such as 0 or false.
        if (getArgs() != null && getArgs().containsKey(BUNDLE_FRAGMENT_MODE) && getArgs().containsKey(BUNDLE_TO_ADDRESS_POSITION) && getArgs().containsKey(BUNDLE_IS_TOP_SCREEN)) {
            fragmentMode = getArgs().getInt(BUNDLE_FRAGMENT_MODE);
            toAddressPosition = getArgs().getInt(BUNDLE_TO_ADDRESS_POSITION);
            isTopScreen = getArgs().getBoolean(BUNDLE_IS_TOP_SCREEN);
        } else {
            throw new IllegalArgumentException("Must be created through newInstance(...)");
        }
        slidingDrawer = (MultiDirectionSlidingDrawer) v.findViewById(R.id.fr_parent_find_address_sliding_dragger);
        slidingDrawer.setOnDrawerRealScrollListener(drawerScrollListener);
        handleView = slidingDrawer.findViewById(R.id.fr_parent_find_address_handler);
        searchArea = (LinearLayout) v.findViewById(R.id.fr_parent_find_address_search_area);
        bottomDumpArea = (LinearLayout) v.findViewById(R.id.fr_parent_find_address_bottom_dump_area);
        searchEditText = (EditText) v.findViewById(R.id.fr_parent_find_address_search_text);
        searchEditText.addTextChangedListener(searchTextWatcher);
        clearButton = (ImageView) v.findViewById(R.id.fr_parent_find_address_search_clear);
        clearButton.setOnClickListener(clickListener);
        backButton2 = (ImageView) v.findViewById(R.id.ivBackButton);
        smallArrow = (ImageView) v.findViewById(R.id.iv_TopPanel_small_arrow);
        selectFromListView = (TextView) v.findViewById(R.id.fr_parent_find_address_on_map_select_address_from_list);
        selectFromListView.setOnClickListener(clickListener);
        mapContainer = (FrameLayout) v.findViewById(R.id.fr_child_find_address_map_view);
        foregroundLayer = (FrameLayout) v.findViewById(R.id.fr_child_find_address_foreground);
        touchContainer = (FrameLayout) v.findViewById(R.id.fr_child_find_address_touch_container);
        touchContainer.setOnTouchListener(touchListener);
        mainButton = (Button) v.findViewById(R.id.fr_child_find_address_main_button);
        mainButton.setOnClickListener(clickListener);
        mainButtonImage = (ImageView) v.findViewById(R.id.fr_child_find_address_main_button_image);
        progressView = (ImageView) v.findViewById(R.id.fr_child_find_address_on_map_small_progress);

        // The first location comes from preferences; setupMap reads it again when the map is
        // built.
        mapSettings = App.instance.preferences;
        currentLocation = App.instance.preferences.getLastLocation();
        addressList = (ListView) v.findViewById(R.id.fr_child_address_list_view);
        addressList.setOnItemClickListener(itemClickListener);
        addressList.setOnScrollListener(scrollListener);
        continueButton = (Button) v.findViewById(R.id.fr_child_address_list_continue);
        continueButton.setOnClickListener(clickListener);

        //Top panel buttons
        planeButton = (ImageButton) v.findViewById(R.id.fr_top_panel_button_1);
        trainButton = (ImageButton) v.findViewById(R.id.fr_top_panel_button_2);
        houseButton = (ImageButton) v.findViewById(R.id.fr_top_panel_button_3);
        targetButton = (ImageButton) v.findViewById(R.id.fr_top_panel_button_4);

        planeButton.setOnClickListener(clickListener);
        trainButton.setOnClickListener(clickListener);
        houseButton.setOnClickListener(clickListener);
        targetButton.setOnClickListener(clickListener);

        rootView = v.findViewById(R.id.root_view);
        // setupFooter runs before setupAddressList because older ListView versions accept footers
        // only before setAdapter is called.
        setupFooter();
        setupAddressList();
        // mapController may still be null here, so a stored route only fills routeOverlays; it is
        // drawn once setupMap registers those overlays in onResume.
        updateRoute();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the text runs onSearchTextChanged with an empty string, which drops old results
        // and cancels a scheduled search.
        searchEditText.setText("");
        if (isTopScreen) {
            getAct().toggleDrawer(true);
        }
        // The map is rebuilt on every resume, and it must exist before the overlay methods below,
        // which call mapView.requestRedraw.
        setupMap();
        mapView.resume();

        // Stays disabled until showAddressOnMap, restoreLastAddress or a geocode result enables it
        // with an address.
        mainButton.setEnabled(false);
        PsgrAddr lastAddress;
        // Mode 11 edits the pickup, so only stop markers are drawn. Other modes edit a stop, so
        // the pickup marker is added and showStopOverlays leaves out the stop being edited.
        if (fragmentMode == 11) {
            lastAddress = getTakeOrder().getFromAddress();
            mapOverlays.clearOverlays();
            showStopOverlays();
        } else {
            lastAddress = getTakeOrder().getToAddress(toAddressPosition);
            mapOverlays.clearOverlays();
            showStopOverlays();
            showPickupOverlay();
        }

        // Runs after clearOverlays so the location marker is put back into the emptied manager.
        refreshCurrentLocation();
        // An address already set with coordinates is centered on. Otherwise the first stored local
        // address is offered, or the map center is geocoded.
        if (lastAddress != null && lastAddress.hasCoordinates()) {
            showAddressOnMap(lastAddress);
        } else {
            // try to use last address
            restoreLastAddress();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isTopScreen) {
            getAct().toggleDrawer(false);
        }
        // The overlays and the map are released here and rebuilt in onResume. Removing
        // searchRunnable keeps a debounced search from being sent while paused.
        mapOverlays.clearOverlays();
        if (mapView != null) {
            mapView.pause();
        }

        if (handler != null) {
            handler.removeCallbacks(searchRunnable);
        }
    }

    /**
     * Brings the bottom area in only during the last part of the drawer's travel. With drawer
     * height H and area height b, the exposed amount is 3b - H + H*offset once the remaining gap H
     * - H*offset is at most 3b, and 0 before that. Example with H=1000 and b=100: offset 0.6
     * exposes 0, so the translation is 100 (hidden below); 0.75 exposes 50, so the translation is
     * 50; 0.8 exposes 100, so the translation is 0.
     */
    protected void slideBottomArea(final float offset) {
        if (bottomAreaAnimation != null) {
            bottomAreaAnimation.cancel();
        }

        float prev = 0;
        if (slidingDrawer.getHeight() - (slidingDrawer.getHeight() * drawerPosition) <= (bottomDumpArea.getHeight() * 3)) {
            prev = (bottomDumpArea.getHeight() * 3) - slidingDrawer.getHeight() + (slidingDrawer.getHeight() * drawerPosition);
        }
        float next = 0;
        if (slidingDrawer.getHeight() - (slidingDrawer.getHeight() * offset) <= (bottomDumpArea.getHeight() * 3)) {
            next = (bottomDumpArea.getHeight() * 3) - slidingDrawer.getHeight() + (slidingDrawer.getHeight() * offset);
        }
        // When either end exceeds b, both ends are pinned to b, so that step keeps the area fully
        // shown even if the other end alone would be lower.
        if (prev > bottomDumpArea.getHeight() || next > bottomDumpArea.getHeight()) {
            prev = bottomDumpArea.getHeight();
            next = bottomDumpArea.getHeight();
        }
        // Turns exposed amounts into downward offsets: b exposed gives translation 0, and nothing
        // exposed gives translation b.
        prev = bottomDumpArea.getHeight() - prev;
        next = bottomDumpArea.getHeight() - next;

        bottomAreaAnimation = new TranslateAnimation(0, 0, prev, next);
        // A 15 ms animation with fillAfter leaves the view at the new offset, so each scroll step
        // continues from where the last one ended; the previous animation is cancelled first.
        bottomAreaAnimation.setDuration(15);
        bottomAreaAnimation.setFillAfter(true);
        bottomAreaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is set both before the animation starts and when it ends; an offset
                // of 0, or one above 1, hides the area.
                if (offset > 0 && offset <= 1.0f) {
                    if (bottomDumpArea.getVisibility() != View.VISIBLE) {
                        bottomDumpArea.setVisibility(View.VISIBLE);
                    }
                } else {
                    bottomDumpArea.clearAnimation();
                    bottomDumpArea.setVisibility(View.INVISIBLE);
                }
            }
        });

        if (offset > 0 && offset <= 1.0f) {
            if (bottomDumpArea.getVisibility() != View.VISIBLE) {
                bottomDumpArea.setVisibility(View.VISIBLE);
            }
        } else {
            bottomDumpArea.clearAnimation();
            bottomDumpArea.setVisibility(View.INVISIBLE);
        }

        bottomDumpArea.clearAnimation();
        bottomDumpArea.startAnimation(bottomAreaAnimation);
    }

    /**
     * Slides the search area down from above as the drawer opens, using an offset of -h*(1 -
     * drawer offset). With h=120, offset 0 gives -120 (fully above), 0.5 gives -60, and 1 gives 0.
     */
    protected void slideSearchArea(final float offset) {
        if (searchAreaAnimation != null) {
            searchAreaAnimation.cancel();
        }
        searchAreaAnimation = new TranslateAnimation(0, 0, -1 * searchArea.getHeight() * (1.0f - drawerPosition), -1 * searchArea.getHeight() * (1.0f - offset));
        searchAreaAnimation.setDuration(15);
        searchAreaAnimation.setFillAfter(true);
        searchAreaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (offset > 0 && offset <= 1.0f) {
                    if (searchArea.getVisibility() != View.VISIBLE) {
                        searchArea.setVisibility(View.VISIBLE);
                    }
                } else {
                    searchArea.clearAnimation();
                    searchArea.setVisibility(View.INVISIBLE);
                }
            }
        });

        if (offset > 0 && offset <= 1.0f) {
            if (searchArea.getVisibility() != View.VISIBLE) {
                searchArea.setVisibility(View.VISIBLE);
            }
        } else {
            searchArea.clearAnimation();
            searchArea.setVisibility(View.INVISIBLE);
        }

        searchArea.clearAnimation();
        searchArea.startAnimation(searchAreaAnimation);
    }

    /**
     * Fades the top views over the first quarter of the drawer's travel, with alpha = 1 -
     * 4*offset: 0.1 gives 0.6 and 0.25 gives 0. A zero-length animation with fillAfter applies the
     * alpha at once.
     */
    protected void fadeTopViews(float scale) {
        float alpha = 1.0f - (scale * 4.0f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        backButton2.startAnimation(alphaAnimation);
        smallArrow.startAnimation(alphaAnimation);
        selectFromListView.startAnimation(alphaAnimation);
    }

    @Override
    public boolean onBackPressed() {
        // Shows the foreground cover again before leaving, as the main button also does when it
        // commits an address.
        setForegroundVisibility(View.VISIBLE);
        return super.onBackPressed();
    }

    /**
     * Null or blank text puts the button into its disabled hint state with smaller text; any other
     * text enables it as a selectable address.
     */
    void setAddressButtonText(String addressText) {
        if (addressText != null && addressText.trim().length() > 0) {
            mainButton.setEnabled(true);
            mainButtonImage.setImageResource(R.drawable.ic_building_normal);
            mainButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            mainButton.setText(addressText);
        } else {
            mainButton.setEnabled(false);
            mainButtonImage.setImageResource(R.drawable.ic_profile_normal);
            mainButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mainButton.setText(R.string.find_address_on_map_slide_map_to_select_address);
        }
    }

    /**
     * Reverse-geocodes the map center with at most one request in flight. If a lookup is already
     * out, the center is only stored in pendingLocation, replacing any older one, and the code 11
     * handler sends it when the current answer arrives. Returns silently when there is no map or
     * controller.
     */
    private void requestAddressAtMapCenter() {
        if (mapView == null || mapView.getController() == null) {
            return;
        }

        GeoPoint target = mapView.getController().getCenter(null);
        Location targetLocation = AppUtils.toLocation(target);
        if (getAct() != null) {
            showProgress();
            if (!locationRequested) {
                locationRequested = true;
                pendingLocation = null;
                RequestSender.sendFindAddressByGps(getAct(), targetLocation);
            } else {
                pendingLocation = new Location(targetLocation);
            }
        }
    }

    /**
     * Adds the pickup marker, labeled with its display name, only when the order's from address
     * has coordinates.
     */
    private void showPickupOverlay() {
        PsgrTakeOrder takeOrder = getTakeOrder();
        if (takeOrder.getFromAddress() != null && takeOrder.getFromAddress().hasCoordinates()) {
            mapOverlays.addOverlay(new StartMarkerOverlay(getAct(),
                    takeOrder.getFromAddress().getLocation(),
                    takeOrder.getFromAddress().getDisplayName()));
            mapView.requestRedraw();
        }
    }

    /**
     * Marks each stop that has coordinates, except the one being edited: the last index gets a
     * finish marker and the rest get checkpoints. With three stops and toAddressPosition 1, stop 0
     * is a checkpoint, stop 1 is skipped and stop 2 is the finish.
     */
    private void showStopOverlays() {
        PsgrTakeOrder takeOrder = getTakeOrder();
        if (takeOrder.getToAddresses() != null && takeOrder.getToAddresses().size() > 0) {
            for (int addressIndex = 0; addressIndex < takeOrder.getToAddresses().size(); addressIndex++) {
                PsgrAddr address = (PsgrAddr) takeOrder.getToAddresses().get(addressIndex);
                if (address.hasCoordinates() && addressIndex != toAddressPosition) {
                    if (addressIndex == takeOrder.getToAddresses().size() - 1) {
                        mapOverlays.addOverlay(new FinishOverlay(getAct(), address.getLocation(), address.getDisplayName()));
                    } else {
                        mapOverlays.addOverlay(new CheckpointOverlay(getAct(), address.getLocation(), address.getDisplayName()));
                    }
                }
            }

            mapView.requestRedraw();
        }
    }

    /**
     * Selects the address, centers on it at zoom 17 and puts its display name on the enabled main
     * button; does nothing when it has no coordinates.
     */
    private void showAddressOnMap(PsgrAddr address) {
        if (address.hasCoordinates()) {
            selectedAddress = address;
            mapView.getController().moveTo(
                    address.getLatitude(),
                    address.getLongitude(),
                    17.0f
            );
            mainButton.setText(selectedAddress.getDisplayName());
            mainButton.setEnabled(true);
        }
    }

    /**
     * Offers the first local address of the device profile's city as the selection, labeled as
     * street and house. With none stored, it falls back to geocoding the map center. In either
     * case the drawer opens whenever a stop position was given.
     */
    private void restoreLastAddress() {
        ArrayList<PsgrAddr> topOrderAddresses = App.instance.config.getLocalAddresses(
                App.instance.preferences.getDeviceProfile().getCityId()
        );

        if (topOrderAddresses.size() > 0) {
            mainButton.setEnabled(true);
            mainButton.setText(topOrderAddresses.get(0).getStreet() + " " + topOrderAddresses.get(0).getHouse());
            selectedAddress = topOrderAddresses.get(0);
        } else {
            // try to locate
            requestAddressAtMapCenter();
        }

        if (toAddressPosition != -1) {
            slidingDrawer.open();
        }
    }

    /**
     * Handles results by event code. Most branches read their data from App.instance.config, while
     * the event supplies codeOnly, text or the success check.
     */
    @Override
    public void onEvent(ArgsBuilder builder) {
        // Reverse geocode answer. If another center was queued meanwhile, it is sent instead and
        // the spinner and locationRequested stay on, so only the answer for the final position
        // updates the button.
        if (builder.code == 11) {
            hideLoader();
            if (pendingLocation == null) {
                hideProgress();
                locationRequested = false;
                // When codeOnly is set, the first of the config's recent addresses becomes the
                // selection, and the route is recomputed so its last point follows it. An empty
                // list clears both the selection and the button.
                if (builder.codeOnly) {
                    ArrayList<PsgrAddr> topAddress = App.instance.config.getRecentAddresses();
                    if (topAddress.size() > 0) {
                        selectedAddress = topAddress.get(0);
                        setAddressButtonText(selectedAddress.getStreet() + " " + selectedAddress.getHouse());
                        updateRoute();
                    } else {
                        selectedAddress = null;
                        setAddressButtonText(null);
                    }
                    Logger.debug(LOG_TAG, "Broadcast received - address list received");
                } else {
                    if (builder.text != null) {
                        Toast.makeText(getAct(), builder.text, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // there's a new location
                RequestSender.sendFindAddressByGps(getAct(), pendingLocation);
                pendingLocation = null;
            }
        } else if (builder.code == 36) {
            // Rebuilds the current-location marker from the stored last location.
            Logger.debug(LOG_TAG, "Refresh current postition overlay on map!");
            refreshCurrentLocation();
        } else if (builder.code == 10 && (fragmentMode == 11)) {
            // Handled only in mode 11; on success the list is refreshed through setupAddressList.
            if (builder.codeOnly) {
                setupAddressList();
                Logger.debug(LOG_TAG, "Broadcast received - list updated!");
            } else {
                // handle error
                hideLoader();
                if (builder.text != null) {
                    Toast.makeText(getAct(), builder.text, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (builder.code == 24) {
            // Search answer. The counter is lowered first so the checks below see how many
            // requests are still out. Example: typing ab and then abc sends two requests. The ab
            // answer leaves 1 pending and is ignored because lastSearchQuery is abc. The abc
            // answer leaves 0, hides the footer and replaces the results.
            pendingRequests--;
            if (ResponseChecker.isSuccess(builder)) {
                PsgrAddrContainer response = App.instance.config.getAddrContainer();
                addressContainer = response;
                if (pendingRequests == 0) {
                    hideFooter();
                    // With nothing left pending, a pattern that differs from the last sent query
                    // means the final answer belongs to older text, so the not-found state is
                    // shown.
                    if (!response.getPattern().equals(lastSearchQuery)) {
                        setNotFoundState(true);
                    }
                }

                // Only the answer to the last sent query replaces the list, with quick addresses
                // first; the counter is then zeroed.
                if (response.getPattern().equals(lastSearchQuery)) {
                    searchResults.clear();
                    searchResults.addAll(prioritizeAddresses(response.getAddresses()));
                    addressAdapter.notifyDataSetChanged();
                    pendingRequests = 0;
                    hideFooter();
                } else {
                    if (pendingRequests == 0) {
                        // no more pending requests and no result
                        searchResults.clear();
                        addressAdapter.notifyDataSetChanged();
                        setNotFoundState(true);
                    }
                }
                Logger.debug(LOG_TAG, "Broadcast received - list updated!");
            } else {
                if (pendingRequests == 0) {
                    hideFooter();
                }
                hideLoader();
                if (builder.text != null) {
                    Toast.makeText(getAct(), builder.text, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (builder.code == 13) {
            // Route answer: on success, the config's route locations are drawn.
            if (ResponseChecker.isSuccess(builder)) {
                OrderRoute route = App.instance.config.getOrderRoute();
                showOrderRoute(route.getLocations());
            }
        }
    }

    /**
     * A stable split: addresses whose quick group id is not -1 come first, and each group keeps
     * its input order. Example: [A(-1), B(21), C(-1), D(3)] becomes [B, D, A, C].
     */
    public ArrayList<PsgrAddr> prioritizeAddresses(ArrayList<PsgrAddr> addresses) {
        ArrayList<PsgrAddr> highs = new ArrayList<>();
        ArrayList<PsgrAddr> lows = new ArrayList<>();

        for (PsgrAddr address : addresses) {
            if (address.getQuickAddressGroupId() != -1) {
                highs.add(address);
            } else {
                lows.add(address);
            }
        }

        highs.addAll(lows);
        return highs;
    }

    private void showProgress() {
        if (!isProgressShown) {
            progressView.clearAnimation();
            Animation rotationAnimation = AnimationUtils.loadAnimation(getAct(), R.anim.anim_progress_rotation);
            progressView.startAnimation(rotationAnimation);
            progressView.setVisibility(View.VISIBLE);
            isProgressShown = true;
        }
    }

    private void hideProgress() {
        progressView.clearAnimation();
        progressView.setVisibility(View.GONE);
        isProgressShown = false;
    }

    /**
     * Replaces the previous location marker instead of adding another one, then redraws.
     */
    private void refreshCurrentLocation() {
        currentLocation = mapSettings.getLastLocation();
        currentLocationOverlay = new LocationOverlay(getAct(), currentLocation);
        mapOverlays.replaceLocationOverlay(currentLocationOverlay);
        mapView.requestRedraw();
    }

    /**
     * Builds a fresh controller and map view on each call. The stored map type picks the tile
     * source: 2, 3 and 4 choose their own sources, while 1 and any other value use OSM. The map
     * starts at the stored last location at zoom 16 with tilt and rotation off, and routeOverlays
     * is registered before mapOverlays.
     */
    private void setupMap() {
        TileSource mapType;
        switch (mapSettings.getMapType()) {
            case 2:
                mapType = new GoogleSatelliteSource();
                break;
            case 3:
                mapType = new YandexSource();
                break;
            case 4:
                mapType = new TopoTileSource();
                break;
            case 1:
            default:
                mapType = new OsmSource();
                break;
        }

        mapController = new MapController(getAct());
        currentLocation = App.instance.preferences.getLastLocation();
        mapController.initialize(mapType, currentLocation.getLatitude(), currentLocation.getLongitude(), 16);
        mapController.setTiltEnabled(false);
        mapController.setSimpleMode(true);
        mapController.setRotateEnabled(false);
        mapController.setDensityMode(0, getAct());
        mapController.addOverlay(routeOverlays);
        mapController.addOverlay(mapOverlays);

        // The old view is paused before the container's views are removed and replaced.
        if (mapView != null) {
            mapView.pause();
        }

        mapView = new EstMapView(getAct(), true);
        mapView.setController(mapController);
        mapContainer.removeAllViews();
        mapContainer.addView(mapView.getYourSelf(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The container is scrolled horizontally by minus the window height, then scrolled back to
        // 0 after 200 ms and redrawn; errors in that step are reported, not thrown.
        mapContainer.scrollTo(getAct().getWindow().getAttributes().height * -1, 0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mapContainer.scrollTo(0, 0);
                    mapContainer.invalidate();
                    mapView.requestRedraw();
                } catch (Exception e) {
                    ErrorReporter.report(getAct(), e);
                }
            }
        }, 200);

        if (mapSettings.getMapType() == 1) {
            getAct().getLayoutInflater().inflate(R.layout.block_osm_copyright, mapContainer, true);
        }

        // The foreground cover starts fading 400 ms after setup, after the 200 ms scroll reset has
        // run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeOutForeground();
            }
        }, 400);
    }

    /**
     * Fades out the foreground cover and then hides it. Skipped when the fragment has no activity;
     * if the fade fails, the cover is hidden at once.
     */
    private void fadeOutForeground() {
        if (getAct() != null) {
            try {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getAct(), R.anim.anim_fade_out);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        foregroundLayer.setVisibility(View.INVISIBLE);
                    }
                });
                foregroundLayer.startAnimation(fadeOutAnimation);
            } catch (Exception e) {
                ErrorReporter.report(getAct(), e);
                if (foregroundLayer != null) {
                    foregroundLayer.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Clears any running fade before setting the visibility directly.
     */
    public void setForegroundVisibility(int visibility) {
        if (foregroundLayer != null) {
            foregroundLayer.clearAnimation();
            foregroundLayer.setVisibility(visibility);
            foregroundLayer.invalidate();
        }
    }

    /**
     * The footer row stays in the list permanently. showFooter and hideFooter toggle only its
     * inner area, so footers never need adding or removing.
     */
    private void setupFooter() {
        LayoutInflater lif = LayoutInflater.from(getAct());
        View origFooterView = lif.inflate(R.layout.ad_progress_footer, null);
        footerView = origFooterView.findViewById(R.id.ad_progress_footer_area);
        addressList.setFooterDividersEnabled(false);
        addressList.addFooterView(origFooterView);
        footerView.setVisibility(View.GONE);
    }

    /**
     * Creates the adapter only once, so later calls, such as from the code 10 event, only reset
     * the filters. Mode 12 turns the house filter on; mode 11 turns on house and target. Each
     * setTopButtonState call already rebuilds the list.
     */
    private void setupAddressList() {
        // setup address adapter
        if (addressAdapter == null) {
            addressAdapter = new AddressAdapter(getAct(), new ArrayList<PsgrAddr>());
            addressAdapter.setSearchResults(searchResults);
            addressList.setAdapter(addressAdapter);
        }

        if ((fragmentMode == 12)) {
            setTopButtonState(TOP_BUTTON_HOUSE, true);
            refreshAddressList();
        } else if ((fragmentMode == 11)) {
            setTopButtonState(TOP_BUTTON_HOUSE, true);
            setTopButtonState(TOP_BUTTON_TARGET, true);
            refreshAddressList();
        }

    }

    /**
     * Rebuilds the adapter's two sections from the filter flags. Stations come from the key 2
     * list: group 21 when plane is on and group 3 when train is on. Nearby addresses are the
     * city's local addresses when target is on, plus the key 1 list when house is on. They are
     * matched on street and house text, so a contact shared with a local address is listed once,
     * ahead of the others.
     */
    private void refreshAddressList() {
        ArrayList<PsgrAddr> quickAddresses = App.instance.config.getAddressesByKey(2);
        ArrayList<PsgrAddr> stationAddresses = new ArrayList<>();

        if (planeSelected) {
            for (PsgrAddr addr : quickAddresses) {
                if (addr.getQuickAddressGroupId() == 21)
                    stationAddresses.add(addr);
            }
        }

        if (trainSelected) {
            for (PsgrAddr addr : quickAddresses) {
                if (addr.getQuickAddressGroupId() == 3)
                    stationAddresses.add(addr);
            }
        }

        ArrayList<PsgrAddr> contactAddresses = houseSelected ?
                App.instance.config.getAddressesByKey(1) :
                new ArrayList<PsgrAddr>();

        ArrayList<PsgrAddr> topAddresses = targetSelected ?
                App.instance.config.getLocalAddresses(App.instance.preferences.getDeviceProfile().getCityId()) :
                new ArrayList<PsgrAddr>();

        // contact addresses that are also top order addresses go first
        ArrayList<PsgrAddr> duplicates = new ArrayList<>();
        // For each local address, the first contact with the same street and house text moves from
        // contacts into duplicates, and the break ends the inner loop right after the removal.
        // Example: local [X, Y] and contacts [Y2, Z], where Y2 matches Y, give duplicates [Y2] and
        // contacts [Z].
        for (PsgrAddr for_list : topAddresses) {
            for (PsgrAddr for_contacts : contactAddresses) {
                String comparable_for_contacts = for_contacts.getStreet() + for_contacts.getHouse();
                String comparable_for_list = for_list.getStreet() + for_list.getHouse();
                if (comparable_for_contacts.equals(comparable_for_list)) {
                    contactAddresses.remove(for_contacts);
                    duplicates.add(for_contacts);
                    break;
                }
            }
        }

        // Insertion order puts the matched contacts first, then the local addresses whose key is
        // not yet taken. Continuing the example, the map holds Y2 then X, and nearby becomes [Y2,
        // X, Z].
        LinkedHashMap<String, PsgrAddr> flatDuplicates = new LinkedHashMap<>();
        for (PsgrAddr addr : duplicates) {
            if (!flatDuplicates.containsKey(addr.getStreet() + addr.getHouse())) {
                flatDuplicates.put(addr.getStreet() + addr.getHouse(), addr);
            }
        }

        for (PsgrAddr addr : topAddresses) {
            if (!flatDuplicates.containsKey(addr.getStreet() + addr.getHouse())) {
                flatDuplicates.put(addr.getStreet() + addr.getHouse(), addr);
            }
        }

        ArrayList<PsgrAddr> nearbyAddresses = new ArrayList<>(flatDuplicates.values());
        nearbyAddresses.addAll(contactAddresses);

        addressAdapter.setStationAddresses(stationAddresses);
        addressAdapter.setNearbyAddresses(nearbyAddresses);
        addressAdapter.notifyDataSetChanged();
    }

    /**
     * A query of at most one character resets the search and cancels a scheduled request. A longer
     * one shows the footer and restarts a 300 ms timer, so a request goes out only after typing
     * pauses. In both cases the adapter's own filter gets the trimmed query. Nothing happens
     * before the adapter is set.
     */
    public void onSearchTextChanged(String text) {
        searchQuery = text;
        if (addressList != null && addressList.getAdapter() != null) {
            if (text.trim().length() <= 1) {
                searchResults.clear();
                pendingRequests = 0;
                setNotFoundState(false);
                handler.removeCallbacks(searchRunnable);
                hideFooter();
                addressAdapter.notifyDataSetChanged();
            } else {
                // schedule search request
                showFooter();
                setNotFoundState(false);
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 300);
            }

            addressAdapter.getFilter().filter(searchQuery.trim());
        }
    }

    /**
     * Mode 12 searches with type 1; mode 11 and every other mode use 0.
     */
    private int getAddressType() {
        int pattern;
        switch (fragmentMode) {
            case 11:
                pattern = 0;
                break;
            case 12:
                pattern = 1;
                break;
            default:
                pattern = 0;
                break;
        }
        return pattern;
    }

    private void showFooter() {
        footerView.setVisibility(View.VISIBLE);
    }

    private void hideFooter() {
        footerView.setVisibility(View.GONE);
    }

    /**
     * The not-found state colors the search text and shows the continue button, which lets the
     * typed text be used as a street; the normal state restores white text and hides the button.
     */
    private void setNotFoundState(boolean enabled) {
        if (enabled) {
            searchEditText.setTextColor(App.instance.getResources().getColor(R.color.search_text_notfound));
            continueButton.setVisibility(View.VISIBLE);
        } else {
            searchEditText.setTextColor(Color.WHITE);
            continueButton.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any drawn route with one path through the given points. Without a controller, the
     * overlay is only stored and appears once setupMap registers routeOverlays.
     */
    private void showOrderRoute(ArrayList<Location> routePoints) {
        Logger.warn("test", "showOrderRoute");
        routeOverlays.clearOverlays();
        RoutePathOverlay startPathOverlay = new RoutePathOverlay(getAct());
        startPathOverlay.setLocations(routePoints);
        routeOverlays.addOverlay(startPathOverlay);
        if (mapController != null) {
            mapController.notifyView();
        }
    }

    // Reuses the stored route when its points match the current order, otherwise requests a new one
    private void updateRoute() {
        // Mode 11 edits the pickup, so no route is built.
        if ((fragmentMode == 11)) {
            return;
        }
        PsgrTakeOrder takeOrder = getTakeOrder();
        ArrayList<Location> routePoints = new ArrayList<>();
        boolean isRouteNeeds = true;
        // The route starts at the pickup, which must have coordinates for any route to be built.
        if (takeOrder.getFromAddress() != null && takeOrder.getFromAddress().hasCoordinates()) {
            routePoints.add(takeOrder.getFromAddress().getLocation());
        } else {
            isRouteNeeds = false;
        }

        List toAddresses = takeOrder.getToAddresses();
        if (toAddresses != null && toAddresses.size() > 0) {
            int size = toAddresses.size();
            // The last stop's point is the current selection whenever one exists. Otherwise stops
            // with coordinates are used, a last stop without them is skipped, and an earlier stop
            // without them cancels the route. Example: pickup A, stops [B, C] and selection S give
            // [A, B, S].
            for (int addrIndex = 0; addrIndex < size; addrIndex++) {
                PsgrAddr toAddr = (PsgrAddr) toAddresses.get(addrIndex);
                if (addrIndex == size - 1 && selectedAddress != null) {
                    routePoints.add(selectedAddress.getLocation());
                } else if (toAddr.hasCoordinates()) {
                    routePoints.add(toAddr.getLocation());
                } else if (addrIndex >= size - 1) {
                    continue;
                } else if (size > 1) {
                    isRouteNeeds = false;
                    break;
                }
            }
        } else {
            isRouteNeeds = false;
        }

        // The stored route is reused only when it has the same number of points and every latitude
        // and longitude is exactly equal. Any difference requests a new route, whose answer
        // arrives as event code 13.
        if (isRouteNeeds) {
            OrderRoute current = App.instance.config.getOrderRoute();
            ArrayList<RoutePoint> prev = current.getSourceRoutePoints();
            if (prev.size() == routePoints.size()) {
                boolean needForceUpdate = false;
                for (int routePointIndex = 0; routePointIndex < prev.size(); routePointIndex++) {
                    RoutePoint prevRp = prev.get(routePointIndex);
                    Location nextRp = routePoints.get(routePointIndex);
                    Double r1 = prevRp.toLocation().getLatitude();
                    Double r2 = nextRp.getLatitude();
                    if (!r1.equals(r2)) {
                        needForceUpdate = true;
                        break;
                    }

                    r1 = prevRp.toLocation().getLongitude();
                    r2 = nextRp.getLongitude();
                    if (!r1.equals(r2)) {
                        needForceUpdate = true;
                        break;
                    }
                }

                if (needForceUpdate) {
                    RequestSender.sendGetRoute(getAct(), routePoints);
                } else {
                    showOrderRoute(current.getLocations());
                }
            } else {
                RequestSender.sendGetRoute(getAct(), routePoints);
            }
        }
    }

    /**
     * Types 0, 1, 2 and 5 are committed at once: mode 11 stores them as the pickup and goes to the
     * call screen, while other modes store them at toAddressPosition. Type 3 opens the houses list
     * and type 4 the settlement streets; other types are ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hideKeyboard();

            if (parent == addressList) {
                PsgrAddr address = (PsgrAddr) addressList.getAdapter().getItem(position);
                if (address != null) {
                    switch (address.getType()) {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                            if (fragmentMode == 11) {
                                PsgrTakeOrder takeOrder = getTakeOrder();
                                takeOrder.setFromAddress(address, false);
                                getAct().navigateToCallTaxi();
                            } else {
                                getTakeOrder().setToAddress(address, toAddressPosition);
                                getAct().showMenuItem(SlidingMenuManager.SlidingMenuItem.CALL_TAXI);
                            }
                            break;
                        case 3:
                            getAct().showHousesList(fragmentMode, address, toAddressPosition);
                            break;
                        case 4:
                            getAct().showSettlementStreets(fragmentMode, address, toAddressPosition);
                            break;
                    }

                }
            }
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any change of scroll state hides the keyboard.
            hideKeyboard();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The text is trimmed before onSearchTextChanged, so searchQuery never holds leading
            // or trailing spaces.
            onSearchTextChanged(editable.toString().trim());
        }
    };

    private MultiDirectionSlidingDrawer.OnDrawerRealScrollListener drawerScrollListener = new MultiDirectionSlidingDrawer.OnDrawerRealScrollListener() {
        @Override
        public void onDrawerRealScroll(float offset) {
            synchronized (this) {
                // Steps smaller than 0.01 are skipped. drawerPosition is updated after the slide
                // calls because they animate from its old value.
                if (Math.abs(drawerPosition - offset) > 0.01f) {
                    slideSearchArea(offset);
                    slideBottomArea(offset);
                    fadeTopViews(offset);
                    drawerPosition = offset;
                }
            }
        }
    };

    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Records the query being sent so the code 24 handler can tell its answer from answers
            // to older text.
            lastSearchQuery = searchQuery;
            RequestSender.sendFindAddress(getAct(), lastSearchQuery.trim(), getAddressType());
            pendingRequests++;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A move clears the selection and the button so no stale address is committed while
            // panning, and lifting the finger geocodes the new center. The event then goes to the
            // controller to pan the map; false is returned when there is no controller.
            if (v == touchContainer) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    requestAddressAtMapCenter();
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    selectedAddress = null;
                    setAddressButtonText(null);
                }

                return mapController != null && mapController.handleTouch(event);
            } else {
                return false;
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Toggles flip their flag. The chain below is separate, so these clicks pass through
            // it without a match.
            if (v == planeButton)
                setTopButtonState(TOP_BUTTON_PLANE, !planeSelected);
            else if (v == trainButton)
                setTopButtonState(TOP_BUTTON_TRAIN, !trainSelected);
            else if (v == houseButton)
                setTopButtonState(TOP_BUTTON_HOUSE, !houseSelected);
            else if (v == targetButton)
                setTopButtonState(TOP_BUTTON_TARGET, !targetSelected);

            if (v == clearButton) {
                searchEditText.setText("");
            } else if (v == selectFromListView) {
                if (!slidingDrawer.isOpened() && !slidingDrawer.isMoving()) {
                    slidingDrawer.animateOpen();
                }
            } else if (v == mainButton) {
                // The foreground cover is shown first. Mode 11 then stores the selection as the
                // pickup, mode 12 stores it at toAddressPosition, and other modes only return to
                // the call screen.
                setForegroundVisibility(View.VISIBLE);

                if (fragmentMode == 11) {
                    getTakeOrder().setFromAddress(selectedAddress, false);
                    getAct().navigateToCallTaxi();
                } else if (fragmentMode == 12) {
                    getTakeOrder().setToAddress(selectedAddress, toAddressPosition);
                    getAct().showMenuItem(SlidingMenuManager.SlidingMenuItem.CALL_TAXI);
                } else {
                    getAct().showMenuItem(SlidingMenuManager.SlidingMenuItem.CALL_TAXI);
                }
            } else if (v == continueButton) {
                // The click is ignored while requests are out, unless the last received answer
                // already matches the current query. Otherwise the trimmed query becomes the
                // street of a new address, and the houses list opens for it.
                if (pendingRequests != 0 && (addressContainer == null || !addressContainer.getPattern().equals(searchQuery))) {
                    return;
                }

                PsgrAddr address = new PsgrAddr();
                address.setStreet(searchQuery.trim());
                getAct().showHousesList(fragmentMode, address, toAddressPosition);
            }
        }
    };

    @Override
    public String getScreenName() {
        return "FCreateOrderFindAddressOnMap";
    }

    @Override
    protected String getLogName() {
        return LOG_TAG;
    }

    @Override
    public boolean isToolbarVisible() {
        return false;
    }
}
