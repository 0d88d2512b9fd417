/*
 * Lists cars near the order's pickup point, nearest first, using the city map data held in the
 * shared config. The reference point is fixed in onCreateView: the pickup address when it has
 * coordinates, otherwise the last stored location. fillCarList rebuilds the list on resume and on
 * each bare event code 16. It takes cars both from the city list and from parkings and keeps those
 * with a distance of at most 2000 and status id 3, then sorts them by distance.
 */
package est.taxi.android.ui.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.MapCarInfo;
import est.taxi.android.json.MapParkingInfo;
import est.taxi.android.json.responses.MapCityInfo;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.ui.components.CarAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NearestCarsListFragment extends OrderStatusParentFragment {

    private ListView listView;
    private CarAdapter carListAdapter;

    /**
     * Reference point for every distance check, set once per view creation; a later change of
     * address takes effect only after the view is re-created.
     */
    private Location currentLocation2;
    /**
     * Backing list for CarAdapter, cleared and refilled in place so the adapter keeps the same
     * instance.
     */
    private ArrayList<MapCarInfo> carList = new ArrayList<MapCarInfo>();

    public static OrderStatusParentFragment newInstance(PsgrOrder order) {
        NearestCarsListFragment details = new NearestCarsListFragment();
        Bundle args = new Bundle();
        args.putSerializable("order", order);
        details.setArguments(args);
        return details;
    }

    @SuppressWarnings("unused")
    @Override
    public void onEvent(ArgsBuilder args) {
        super.onEvent(args);
        if (args.code == 16 && args.codeOnly) {
            fillCarList();
            Logger.debug("NearestCarsListFragment", "Broadcast received - map updated!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PsgrOrder order = getOrder();
        // Falls back to the last stored location when the pickup address has no coordinates.
        currentLocation2 = order.getFromAddress().hasCoordinates() ? order.getFromAddress().toLocation() : App.instance.preferences.getLastLocation();
        View view = createOrderView(inflater, container, R.layout.fr_child_nearest_cars);
        listView = (ListView) view.findViewById(R.id.fr_child_nearest_cars_list);
        listView.setOnItemClickListener(itemClickListener);
        carListAdapter = new CarAdapter(App.instance, carList);
        listView.setAdapter(carListAdapter);
        return view;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        fillCarList();
    }

    private void fillCarList() {
        MapCityInfo info = App.instance.config.getCityInfo();

        // Cleared before filtering so each call reflects only the current config snapshot.
        carList.clear();

        if (info.getCars() != null && info.getCars().size() > 0) {
            for (MapCarInfo carInfo : info.getCars()) {
                // The distance is recomputed from currentLocation2 before the filter reads it.
                carInfo.updateDistance(currentLocation2);
                // Both tests must pass, e.g. a car at 1500 with status 3 is kept, while one at
                // 2500, or with any other status, is dropped.
                if (carInfo.getDistance() <= 2000 && carInfo.getStatusId() == 3) {
                    carList.add(carInfo);
                }
            }
        }

        if (info.getParkings() != null && info.getParkings().size() > 0) {
            for (MapParkingInfo parking : info.getParkings()) {
                // Cars in parkings go through the same filter; a car that appears both here and in
                // the city list is added twice, because nothing removes duplicates.
                for (MapCarInfo carInfo : parking.getCars()) {
                    carInfo.updateDistance(currentLocation2);
                    if (carInfo.getDistance() <= 2000 && carInfo.getStatusId() == 3) {
                        carList.add(carInfo);
                    }
                }
            }
        }

        // Raw Comparator with casts; boxing distances to Long gives ascending order, e.g. 300
        // sorts before 1200.
        Collections.sort(carList, new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
                return compareByDistance((MapCarInfo) o, (MapCarInfo) o2);
            }

            public int compareByDistance(MapCarInfo a1, MapCarInfo a2) {
                Long l1 = Long.valueOf(a1.getDistance());
                Long l2 = Long.valueOf(a2.getDistance());
                return l1.compareTo(l2);
            }
        });

        // The adapter is null before onCreateView, which happens when event 16 arrives first.
        if (carListAdapter != null) {
            carListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getScreenName() {
        return "FWorkOrderNearestCarsList";
    }

    @Override
    protected String getLogName() {
        return "NearestCarsListFragment";
    }
}
