/*
 * Shows the assigned car and driver for the order held in this fragment's arguments, built on the
 * order view from OrderStatusParentFragment. onCreateView binds the views, then fills the
 * order-based fields once through showDriverAndCar and the live map data through showCarInfo.
 * showCarInfo runs again on resume and on each bare event code 15, each time re-reading the car
 * from the shared config by the order's car number. One click listener either passes the car's
 * location to the parent or dials the phone saved by showDriverAndCar.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.MapCarInfo;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.utils.AppUtils;
import est.taxi.android.utils.BitmapUtils;

public class CarIsGoingFragment extends OrderStatusParentFragment {

    private ImageView carImage, carNumberImage, driverAvatar;
    private TextView carNameView, driverNameView, taxiServiceView, distanceView;
    private ImageButton callDriverButton, locationButton;

    /**
     * Set by showDriverAndCar only when the order has a non-blank phone, which is also the only
     * case in which the call button is made visible.
     */
    private String driverPhone;
    /**
     * Latest car snapshot from the shared config, replaced on every showCarInfo call and read by
     * the location button click.
     */
    private MapCarInfo carInfo;

    /**
     * Puts the order into the arguments Bundle as a Serializable under the "order" key, so it is
     * kept when the framework re-creates the fragment.
     */
    public static OrderStatusParentFragment newInstance(PsgrOrder order) {
        CarIsGoingFragment details = new CarIsGoingFragment();
        Bundle args = new Bundle();
        args.putSerializable("order", order);
        details.setArguments(args);
        return details;
    }

    @SuppressWarnings("unused")
    @Override
    public void onEvent(ArgsBuilder args) {
        // The parent handles the event first; only a code 15 event with codeOnly set refreshes the
        // car panel here.
        super.onEvent(args);
        if (args.code == 15 && args.codeOnly) {
            showCarInfo();
            Logger.debug("CarIsGoingFragment", "Broadcast received - car & driver info updated!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.createOrderView(inflater, container, R.layout.fr_child_car_selected);
        carImage = (ImageView) view.findViewById(R.id.ad_car_row_car_image);
        carNameView = (TextView) view.findViewById(R.id.ad_car_row_car_name);
        carNumberImage = (ImageView) view.findViewById(R.id.ad_car_row_car_number);
        distanceView = (TextView) view.findViewById(R.id.ad_car_row_ditance_to_car);
        locationButton = (ImageButton) view.findViewById(R.id.ad_car_row_location);
        locationButton.setOnClickListener(clickListener);

        driverAvatar = (ImageView) view.findViewById(R.id.ad_driver_row_avatar_image);
        driverNameView = (TextView) view.findViewById(R.id.ad_driver_row_driver_name);
        taxiServiceView = (TextView) view.findViewById(R.id.ad_driver_row_taxi_service);
        callDriverButton = (ImageButton) view.findViewById(R.id.ad_driver_row_call_driver);
        callDriverButton.setOnClickListener(clickListener);

        // Order-based fields are filled first, then the car data, which also sets carInfo for the
        // click handler.
        showDriverAndCar();
        showCarInfo();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the car each time the fragment resumes, not only when event 15 arrives.
        showCarInfo();
    }

    /**
     * Stops early when the config returns an empty entry, leaving earlier texts as they were. The
     * null checks on views let the method run from onEvent even when the views are not bound.
     */
    private void showCarInfo() {
        carInfo = App.instance.config.getCarInfo(getOrder().getCarNumber());
        if (carInfo.isEmpty()) {
            return;
        }

        // Distance is recomputed only when both the pickup address and the car have coordinates.
        if (getOrder().getFromAddress().hasCoordinates() && carInfo.hasCoordinates()) {
            carInfo.updateDistance(getOrder().getFromAddress().toLocation());
        }

        if (carInfo.hasCoordinates()) {
            if (distanceView != null) {
                // getDistanceText formats the distance that updateDistance stored on carInfo, and
                // main_distance_pattern wraps it.
                distanceView.setText(String.format(getStringRes(R.string.main_distance_pattern), carInfo.getDistanceText()));
            }
            if (locationButton != null) {
                locationButton.setVisibility(View.VISIBLE);
            }
        }

        if (driverNameView != null) {
            driverNameView.setText(carInfo.getDriverName());
        }
        if (taxiServiceView != null) {
            // The organization name is shown inside literal double quotes, e.g. X is shown as "X".
            taxiServiceView.setText("\"" + carInfo.getOrganizationName() + "\"");
        }
    }

    /**
     * Fills the call button, plate image and car name from the order itself; none of this runs
     * while the order is still searching.
     */
    private void showDriverAndCar() {
        if (getOrder() == null) {
            return;
        }

        if (!getOrder().isSearching()) {
            // trim() is used only for the blank check; the untrimmed phone is what gets stored and
            // dialed.
            if (getOrder().getDriverPhone() != null && getOrder().getDriverPhone().trim().length() > 0) {
                driverPhone = getOrder().getDriverPhone();
                callDriverButton.setVisibility(View.VISIBLE);
            } else {
                callDriverButton.setVisibility(View.GONE);
            }

            if (getOrder().getCarNumber() != null && getOrder().getCarNumber().trim().length() > 0) {
                // The plate number is trimmed before it is drawn into the small plate bitmap.
                carNumberImage.setImageBitmap(BitmapUtils.createCarNumberBitmap(getAct(), getOrder().getCarNumber().trim()));
            }

            // A space is added only when a colour is present, e.g. name "A" with colour "B" gives
            // "A B", and a colour alone gives " B".
            StringBuilder builder = new StringBuilder();
            if (getOrder().getCarName() != null && getOrder().getCarName().trim().length() > 0) {
                builder.append(getOrder().getCarName());
            }
            if (getOrder().getCarColor() != null && getOrder().getCarColor().trim().length() > 0) {
                builder.append(" ");
                builder.append(getOrder().getCarColor());
            }
            carNameView.setText(builder.toString());
        }
    }

    /**
     * One listener serves both buttons and tells them apart by view identity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == locationButton) {
                // Uses the coordinates from the most recent showCarInfo lookup.
                onLocationChanged(carInfo.toLocation());
            } else if (view == callDriverButton) {
                AppUtils.dial(getAct(), driverPhone);
            }
        }
    };

    @Override
    public String getScreenName() {
        // Fixed identifier for this screen, separate from the names the sibling status screens
        // return.
        return "FWorkOrderCarIsGoing";
    }

    @Override
    protected String getLogName() {
        return "CarIsGoingFragment";
    }
}
