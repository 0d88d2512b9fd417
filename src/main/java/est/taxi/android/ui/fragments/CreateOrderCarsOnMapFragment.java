/*
 * Shows a map of taxi cars and parkings with three selectable counters, each tied to a state code.
 * State 11 shows all cars, 12 shows cars with status 3, and 13 shows those cars and parkings
 * within 2000 of the current location. The map controller is created once and survives pause. The
 * map view is rebuilt on every resume by setupMap and dropped on pause, and reloadMapItems and
 * refreshCarOverlay do nothing while it is null. A handler task requests fresh city and car data
 * every 10 seconds while the fragment is resumed. Events carrying codes 16, 36, 37 and 18 trigger
 * redraws and counter updates.
 */
package est.taxi.android.ui.fragments;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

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
import est.taxi.android.json.MapCarInfo;
import est.taxi.android.json.MapParkingInfo;
import est.taxi.android.json.TaxiServiceCarsInfo;
import est.taxi.android.json.responses.MapCityInfo;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.ui.balloon.CarOverlay;
import est.taxi.android.ui.balloon.LocationOverlay;
import est.taxi.android.ui.balloon.OverlayManager;
import est.taxi.android.ui.balloon.ParkingMarkerOverlay;
import est.taxi.android.ui.views.HeaderTextView;
import est.taxi.android.utils.ErrorReporter;
import est.taxi.android.utils.ResponseChecker;

public class CreateOrderCarsOnMapFragment extends BaseActionBarFragment implements View.OnClickListener {
    private FrameLayout mapContainer;
    /**
     * Cover shown over the map while it loads and on pause, and faded out by hideForeground.
     */
    private FrameLayout foregroundView;

    private MapHost mapView;
    private MapController mapController;
    private LocationOverlay userOverlay;
    private Location currentLocation;
    private MapCityInfo cityInfo;

    private View onlineCarsArea;
    private TextView onlineCarsTitle;
    private HeaderTextView onlineCarsCount;
    private View freeCarsArea;
    private TextView freeCarsTitle;
    private HeaderTextView freeCarsCount;
    private View nearbyCarsArea;
    private TextView nearbyCarsTitle;
    private HeaderTextView nearbyCarsCount;
    /**
     * Parking and car markers for the current state, rebuilt on each reload.
     */
    private OverlayManager mapItems = new OverlayManager();
    /**
     * Holds only the user's location marker, replaced by refreshCarOverlay.
     */
    private OverlayManager carItems = new OverlayManager();
    /**
     * Current state code (11, 12 or 13), set from the arguments and by taps on the counter areas.
     */
    private int defaultState = 11;
    /**
     * Set on pause to the map centre.
     */
    Location lastLocation;
    private Handler handler = new Handler();

    /**
     * Sends the city-info and car-info requests and then always posts itself again 10000 ms later,
     * even after an exception, so it keeps running until removeCallbacks is called in onPause or
     * onResume.
     */
    private Runnable refreshCarsTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The city id is turned into a string by concatenation for sendMapCityInfo, while
                // sendTaxiServiceCarsInfo takes the raw id.
                String cityId = "" + App.instance.preferences.getDeviceProfile().getCityId();
                RequestSender.sendMapCityInfo(getAct(), cityId);
                RequestSender.sendTaxiServiceCarsInfo(getAct(), ResponseChecker.getCurrentLocation(), App.instance.preferences.getDeviceProfile().getCityId());
            } catch (Exception ex) {
                ErrorReporter.report(getAct(), ex);
            }
            handler.postDelayed(refreshCarsTask, 10000);
        }
    };

    public static CreateOrderCarsOnMapFragment newInstance(int state) {
        CreateOrderCarsOnMapFragment f = new CreateOrderCarsOnMapFragment();
        Bundle args = new Bundle();
        args.putInt("BUNDLE_DEFAULT_STATE", state);
        f.setArguments(args);
        return f;

    }

    @Override
    public void onClick(View v) {
        // Nearby area selects state 13, online area 11, and free area 12.
        if (v == nearbyCarsArea) {
            selectState(13);
        } else if (v == onlineCarsArea) {
            selectState(11);
        } else if (v == freeCarsArea) {
            selectState(12);
        }
    }


    @Override
    public void onEvent(ArgsBuilder ab) {
        // Codes 16 and 18 act only when codeOnly is set. Code 37 is ignored before setupMap has
        // created the controller.
        if (ab.code == 16) {
            if (ab.codeOnly) {
                reloadMapItems();
            }
        } else if (ab.code == 36) {
            refreshCarOverlay();
        } else if (ab.code == 37) {
            if (mapController != null) {
                mapController.notifyView();
            }
        } else if (ab.code == 18) {
            if (ab.codeOnly) {
                updateCounters();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.inflateWithMenu(inflater, container, R.layout.fr_cars_on_map);

        mapContainer = (FrameLayout) v.findViewById(R.id.fr_cars_on_map_map_view);
        foregroundView = (FrameLayout) v.findViewById(R.id.fr_cars_on_map_foreground);

        onlineCarsArea = v.findViewById(R.id.fr_cars_on_map_online_cars_area);
        onlineCarsArea.setOnClickListener(this);
        onlineCarsTitle = (TextView) v.findViewById(R.id.fr_cars_on_map_online_cars_title);
        onlineCarsCount = (HeaderTextView) v.findViewById(R.id.fr_cars_on_map_online_cars_count);
        onlineCarsCount.setText("0");

        freeCarsArea = v.findViewById(R.id.fr_cars_on_map_free_cars_area);
        freeCarsArea.setOnClickListener(this);
        freeCarsTitle = (TextView) v.findViewById(R.id.fr_cars_on_map_free_cars_title);
        freeCarsCount = (HeaderTextView) v.findViewById(R.id.fr_cars_on_map_free_cars_count);
        freeCarsCount.setText("0");

        nearbyCarsArea = v.findViewById(R.id.fr_cars_on_map_nearby_cars_area);
        nearbyCarsArea.setOnClickListener(this);
        nearbyCarsTitle = (TextView) v.findViewById(R.id.fr_cars_on_map_nearby_cars_title);
        nearbyCarsCount = (HeaderTextView) v.findViewById(R.id.fr_cars_on_map_nearby_cars_count);
        nearbyCarsCount.setText("0");

        // Without the argument, the state falls back to 11.
        if (getArgs() != null && getArgs().containsKey("BUNDLE_DEFAULT_STATE")) {
            defaultState = getArgs().getInt("BUNDLE_DEFAULT_STATE");
        } else {
            defaultState = 11;
        }
        // mapView is still null here, so selectState's reloadMapItems returns early and the
        // markers are first loaded in onResume after setupMap.
        selectState(defaultState);

        String cityId = "" + App.instance.preferences.getDeviceProfile().getCityId();
        RequestSender.sendMapCityInfo(getAct(), cityId);
        // onResume removes and reposts this task, so at most one refresh is pending at a time.
        handler.postDelayed(refreshCarsTask, 10000);
        updateCounters();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // setupMap must run before reloadMapItems, because reloadMapItems needs a non-null
        // mapView.
        setupMap();
        reloadMapItems();
        updateCounters();
        handler.removeCallbacks(refreshCarsTask);
        handler.postDelayed(refreshCarsTask, 10000);
    }

    @Override
    public void onPause() {
        // Stopping the refresh first keeps the task from running while the fragment is paused.
        handler.removeCallbacks(refreshCarsTask);
        super.onPause();

        if (foregroundView != null) {
            foregroundView.setVisibility(View.VISIBLE);
        }
        if (mapItems != null) {
            mapItems.clearOverlays();
        }
        if (mapView != null) {
            mapView.clearController();
        }
        // With mapView null, events that arrive while paused skip reloadMapItems and
        // refreshCarOverlay.
        mapView = null;

        // remember the map center and detach the overlays
        lastLocation = new Location("");
        if (mapController != null) {
            GeoPoint center = mapController.getCenter(null);
            lastLocation.setLatitude(center.getLatitude());
            lastLocation.setLongitude(center.getLongitude());
            mapController.removeOverlay(carItems);
            mapController.removeOverlay(mapItems);
        }
    }

    private void setupMap() {
        TileSource tileSource;
        int mapType = App.instance.preferences.getMapType();
        // Map type 1 and any unknown value use the OSM source, 2 Yandex, 3 topographic and 4
        // Google satellite. The source only takes effect when the controller is first created.
        switch (mapType) {
            case 1:
                tileSource = new OsmSource();
                break;
            case 2:
                tileSource = new YandexSource();
                break;
            case 3:
                tileSource = new TopoTileSource();
                break;
            case 4:
                tileSource = new GoogleSatelliteSource();
                break;
            default:
                tileSource = new OsmSource();
        }

        // The controller is created only once, so after a pause the map keeps its existing
        // position and zoom instead of being re-centred.
        if (mapController == null) {
            mapController = new MapController(getAct());
            currentLocation = App.instance.preferences.getLastLocation();

            Location loc = currentLocation;
            // In state 13 the map starts at the current location from ResponseChecker; otherwise
            // it starts at the last location stored in preferences.
            if (defaultState == 13) {
                loc = ResponseChecker.getCurrentLocation();
            }

            if (defaultState != 13) {
                double stateLat = App.instance.stateHolder.getLatitude();
                double stateLng = App.instance.stateHolder.getLongitude();

                Location stateLoc = new Location("");
                stateLoc.setLongitude(stateLng);
                stateLoc.setLatitude(stateLat);


                // The state holder's point replaces the start point only if both its coordinates
                // are non-zero and it lies more than 50000 m away. For example, a stored location
                // 60 km from that point gives way to it, while one 10 km away is kept.
                if (stateLat != 0 && stateLng != 0
                        && loc.distanceTo(stateLoc) > 50000) {
                    loc = stateLoc;
                }
            }

            // The map starts at zoom 16 with tilt and rotation turned off.
            mapController.initialize(tileSource, loc.getLatitude(), loc.getLongitude(), 16);
            mapController.setTiltEnabled(false);
            mapController.setRotateEnabled(false);
            mapController.setDensityMode(0, App.instance);
        }

        // The overlays are re-added on every resume because onPause removes them from the
        // controller.
        mapController.addOverlay(carItems);
        mapController.addOverlay(mapItems);
        mapView = new EstMapView(getAct(), true);
        mapView.setController(mapController);
        mapContainer.removeAllViews();
        mapContainer.addView(mapView.getYourSelf(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // keep the map scrolled out of view until it is laid out
        mapContainer.scrollTo(getAct().getWindow().getAttributes().height * -1, 0);
        // After 200 ms the map is scrolled back into place and redrawn. The try block keeps a
        // failure here from escaping the handler; it is reported instead.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mapContainer.scrollTo(0, 0);
                    mapContainer.invalidate();
                    mapView.requestRedraw();
                } catch (Exception ex) {
                    ErrorReporter.report(getAct(), ex);
                }
            }
        }, 200);

        if (App.instance.preferences.getMapType() == 1) {
            getAct().getLayoutInflater().inflate(R.layout.block_osm_copyright, mapContainer, true);
        }

        // The cover fades out 400 ms after setup, after the 200 ms scroll-back has run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideForeground();
            }
        }, 400);

    }


    private void hideForeground() {
        try {
            // If loading or starting the fade fails, the cover is hidden at once so the map never
            // stays covered.
            Animation animation = AnimationUtils.loadAnimation(getAct(), R.anim.anim_fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    foregroundView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            foregroundView.startAnimation(animation);
        } catch (Exception ex) {
            ErrorReporter.report(getAct(), ex);
            if (foregroundView != null) {
                foregroundView.setVisibility(View.GONE);
            }
        }
    }


    private void refreshCarOverlay() {
        if (mapView == null) {
            return;
        }
        // Rebuilt from the last location stored in preferences each time, and swapped into
        // carItems with replaceLocationOverlay.
        currentLocation = App.instance.preferences.getLastLocation();
        userOverlay = new LocationOverlay(getAct(), currentLocation);
        carItems.replaceLocationOverlay(userOverlay);
        mapView.requestRedraw();
    }

    protected void reloadMapItems() {
        if (mapView == null) {
            return;
        }

        // The markers come from the city info cached in config, which the periodic request
        // refreshes.
        cityInfo = App.instance.config.getCityInfo();
        mapItems.clearOverlays();
        // Distances are measured from the current location given by ResponseChecker, not from the
        // visible map centre.
        Location mapCenter = ResponseChecker.getCurrentLocation();
        switch (defaultState) {
            case 11:
                // State 11 adds every parking with the flag false and every car.
                for (MapParkingInfo pk : cityInfo.getParkings()) {
                    mapItems.addOverlay(new ParkingMarkerOverlay(getAct(), pk, false));
                }
                for (MapCarInfo ci : cityInfo.getCars()) {
                    ci.updateDistance(mapCenter);
                    mapItems.addOverlay(new CarOverlay(getAct(), ci));
                }
                break;
            case 12:
                // State 12 adds every parking with the flag true and only cars whose status id is
                // 3. Other cars have their selection cleared.
                for (MapParkingInfo pk : cityInfo.getParkings()) {
                    mapItems.addOverlay(new ParkingMarkerOverlay(getAct(), pk, true));
                }
                for (MapCarInfo ci : cityInfo.getCars()) {
                    if (ci.getStatusId() == 3) {
                        ci.updateDistance(mapCenter);
                        mapItems.addOverlay(new CarOverlay(getAct(), ci));
                    } else {
                        mapItems.clearSelectionFor(ci);
                    }
                }
                break;
            case 13:
                // The parking test uses Location.distanceTo, which is in metres, so only parkings
                // within 2000 m are shown.
                for (MapParkingInfo pk : cityInfo.getParkings()) {
                    float dist = pk.toLocation().distanceTo(mapCenter);
                    if (dist <= 2000) {
                        mapItems.addOverlay(new ParkingMarkerOverlay(getAct(), pk, true));
                    }
                }
                for (MapCarInfo ci : cityInfo.getCars()) {
                    if (ci.getStatusId() == 3) {
                        ci.updateDistance(mapCenter);
                        // A car is shown only if its status is 3 and its distance is at most 2000.
                        // The continue skips clearSelectionFor, so a status-3 car at 2500, or a
                        // car with any other status, has its selection cleared. A state code other
                        // than 11 to 13 leaves mapItems empty.
                        if (ci.getDistance() <= 2000) {
                            mapItems.addOverlay(new CarOverlay(getAct(), ci));
                            continue;
                        }
                    }
                    mapItems.clearSelectionFor(ci);
                }
                break;
        }

        mapView.requestRedraw();
        refreshCarOverlay();
    }

    private void selectState(int state) {
        defaultState = state;
        // All three titles and counters are first reset to the grey style, and then only the
        // selected one is highlighted. An unknown state leaves all three grey.
        freeCarsTitle.setTextColor(getAppResources().getColor(R.color.text_view_subtitile_light));
        onlineCarsTitle.setTextColor(getAppResources().getColor(R.color.text_view_subtitile_light));
        nearbyCarsTitle.setTextColor(getAppResources().getColor(R.color.text_view_subtitile_light));
        freeCarsCount.setGradientColors(getAppResources().getColor(R.color.textview_gray_gradient_start),
                getAppResources().getColor(R.color.textview_gray_gradient_end));
        onlineCarsCount.setGradientColors(getAppResources().getColor(R.color.textview_gray_gradient_start),
                getAppResources().getColor(R.color.textview_gray_gradient_end));
        nearbyCarsCount.setGradientColors(getAppResources().getColor(R.color.textview_gray_gradient_start),
                getAppResources().getColor(R.color.textview_gray_gradient_end));

        switch (state) {
            case 11:
                onlineCarsTitle.setTextColor(Color.WHITE);
                onlineCarsCount.setGradientColors(getAppResources().getColor(R.color.textview_gradient_start),
                        getAppResources().getColor(R.color.textview_gradient_end));
                onlineCarsCount.setText(onlineCarsCount.getText());
                break;
            case 12:
                freeCarsTitle.setTextColor(Color.WHITE);
                freeCarsCount.setGradientColors(getAppResources().getColor(R.color.textview_gradient_start),
                        getAppResources().getColor(R.color.textview_gradient_end));
                freeCarsCount.setText(freeCarsCount.getText());
                break;
            case 13:
                nearbyCarsTitle.setTextColor(Color.WHITE);
                nearbyCarsCount.setGradientColors(getAppResources().getColor(R.color.textview_gradient_start),
                        getAppResources().getColor(R.color.textview_gradient_end));
                nearbyCarsCount.setText(nearbyCarsCount.getText());
                break;
        }
        // A state change always rebuilds the markers.
        reloadMapItems();
    }

    private void updateCounters() {
        TaxiServiceCarsInfo info = App.instance.config.getTaxiCarsInfo();
        // A null count shows an empty string rather than 0. The null checks on the views let
        // events reach this method before the view exists.
        if (info.getOnline() != null) {
            if (onlineCarsCount != null) {
                onlineCarsCount.setText(Integer.toString(info.getOnline()));
            }
        } else {
            if (onlineCarsCount != null) {
                onlineCarsCount.setText("");
            }
        }
        if (info.getFree() != null) {
            if (freeCarsCount != null) {
                freeCarsCount.setText(Integer.toString(info.getFree()));
            }
        } else {
            if (freeCarsCount != null) {
                freeCarsCount.setText("");
            }
        }
        if (info.getNear() != null) {
            if (nearbyCarsCount != null) {
                nearbyCarsCount.setText(Integer.toString(info.getNear()));
            }
        } else {
            if (nearbyCarsCount != null) {
                nearbyCarsCount.setText("");
            }
        }
    }

    @Override
    public String getScreenName() {
        return "FCreateOrderCarsOnMap";
    }

    @Override
    protected String getLogName() {
        return "CreateOrderCarsOnMapFragment";
    }
}
