/*
 * Shows the car waiting for the passenger, with a large plate image, a tap-to-call row and a
 * button that shows the car on the map. showDriverAndCar fills the order-based fields once when
 * the view is created. showCarInfo re-reads the car from the shared config on create, on resume
 * and on each bare event code 15. Here showCarInfo only updates carInfo and shows or hides the map
 * button depending on whether the car has coordinates. The click listener dials the phone saved by
 * showDriverAndCar or passes the car's location to the parent.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.MapCarInfo;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.utils.AppUtils;
import est.taxi.android.utils.BitmapUtils;

public class CarIsWaitingFragment extends OrderStatusParentFragment {

    private ImageView carImage, carNumberImage;
    private TextView carName;
    private ImageButton showOnMapButton;
    private LinearLayout callDriverLayout;

    /**
     * Set only when the order has a non-blank phone, the same case in which the call row is made
     * visible.
     */
    private String driverPhone;
    /**
     * Replaced on every showCarInfo call and read when the map button is clicked.
     */
    private MapCarInfo carInfo;

    public static OrderStatusParentFragment newInstance(PsgrOrder order) {
        CarIsWaitingFragment details = new CarIsWaitingFragment();
        Bundle args = new Bundle();
        args.putSerializable("order", order);
        details.setArguments(args);
        return details;
    }

    @SuppressWarnings("unused")
    @Override
    public void onEvent(ArgsBuilder args) {
        super.onEvent(args);
        // Only a code 15 event with codeOnly set refreshes carInfo and the map button; the parent
        // sees every event first.
        if (args.code == 15 && args.codeOnly) {
            showCarInfo();
            Logger.debug("CarIsWaitingFragment", "Broadcast received - car & driver info updated!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createOrderView(inflater, container, R.layout.fr_child_car_is_waiting);

        carName = (TextView) view.findViewById(R.id.fr_child_car_is_waiting_car_name);
        carImage = (ImageView) view.findViewById(R.id.fr_child_car_is_waiting_car_image);
        carNumberImage = (ImageView) view.findViewById(R.id.fr_child_car_is_waiting_car_number_big);
        // The whole call row is clickable rather than a single button.
        callDriverLayout = (LinearLayout) view.findViewById(R.id.fr_child_car_is_waiting_call_driver);
        callDriverLayout.setOnClickListener(clickListener);
        showOnMapButton = (ImageButton) view.findViewById(R.id.fr_child_car_is_waiting_show_car_on_map);
        showOnMapButton.setOnClickListener(clickListener);

        showDriverAndCar();
        showCarInfo();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showCarInfo();
    }

    /**
     * Tells the call row and the map button apart by view identity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == callDriverLayout) {
                AppUtils.dial(getAct(), driverPhone);
            } else if (view == showOnMapButton) {
                onLocationChanged(carInfo.toLocation());
            }
        }
    };

    /**
     * Returns early on an empty config entry, leaving the map button's visibility and carInfo's
     * contents from before.
     */
    private void showCarInfo() {
        carInfo = App.instance.config.getCarInfo(getOrder().getCarNumber());
        if (carInfo.isEmpty()) {
            return;
        }

        if (getOrder().getFromAddress().hasCoordinates() && carInfo.hasCoordinates()) {
            // The distance is stored on carInfo but this screen does not display it.
            carInfo.updateDistance(getOrder().getFromAddress().toLocation());
        }

        // Visibility follows the coordinates in both directions, so a car that loses its position
        // hides the button again.
        if (carInfo.hasCoordinates()) {
            if (showOnMapButton != null) {
                showOnMapButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (showOnMapButton != null) {
                showOnMapButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only while the order is not searching; otherwise the views keep their layout state.
     */
    private void showDriverAndCar() {
        if (getOrder() == null) {
            return;
        }

        if (!getOrder().isSearching()) {
            if (getOrder().getDriverPhone() != null && getOrder().getDriverPhone().trim().length() > 0) {
                driverPhone = getOrder().getDriverPhone();
                callDriverLayout.setVisibility(View.VISIBLE);
            } else {
                callDriverLayout.setVisibility(View.GONE);
            }

            if (getOrder().getCarNumber() != null && getOrder().getCarNumber().trim().length() > 0) {
                // Uses the big plate bitmap from the trimmed number, unlike the small one drawn on
                // the car-is-going screen.
                carNumberImage.setImageBitmap(BitmapUtils.getBigCarNumberBitmap(getAct(), getOrder().getCarNumber().trim()));
            }

            // Name and colour are joined by one space only when a colour is present, e.g. "A" and
            // "B" give "A B".
            StringBuilder builder = new StringBuilder();
            if (getOrder().getCarName() != null && getOrder().getCarName().trim().length() > 0) {
                builder.append(getOrder().getCarName());
            }
            if (getOrder().getCarColor() != null && getOrder().getCarColor().trim().length() > 0) {
                builder.append(" ");
                builder.append(getOrder().getCarColor());
            }
            carName.setText(builder.toString());
        }
    }

    @Override
    public String getScreenName() {
        return "FWorkOrderCarIsWaiting";
    }

    @Override
    protected String getLogName() {
        return "CarIsWaitingFragment";
    }
}
