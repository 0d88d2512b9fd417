/*
 * Shows the car that has reached the passenger, with a button the passenger taps when coming out.
 * A tap sets the order's status to 7, stores the order in the shared config and has the activity
 * show the order status. It then sends the driver-arrive call and shows a loader. Any event with
 * code 23 hides that loader: a bare codeOnly event is only logged, and an event with text shows
 * that text as a toast. The side menu is turned off for this screen.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.utils.BitmapUtils;

public class CarIsHereFragment extends OrderStatusParentFragment {

    private ImageView carImage, carNumberImage;
    private TextView carNameView;
    private Button arrivedButton;

    public static OrderStatusParentFragment newInstance(PsgrOrder order) {
        CarIsHereFragment details = new CarIsHereFragment();
        Bundle args = new Bundle();
        args.putSerializable("order", order);
        details.setArguments(args);
        return details;
    }


    @Override
    public void onEvent(ArgsBuilder args) {
        super.onEvent(args);
        // Any code 23 event ends the wait started by the arrive button, whatever its payload.
        if (args.code == 23) {
            hideLoader();
            if (args.codeOnly) {
                Logger.debug("CarIsHereFragment", "Broadcast received - list updated!");
            } else if (args.text != null) {
                Toast.makeText(getAct(), args.text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createOrderView(inflater, container, R.layout.fr_child_car_is_here);
        carNameView = view.findViewById(R.id.fr_child_car_is_here_car_name);
        carImage = view.findViewById(R.id.fr_child_car_is_here_car_image);
        carNumberImage = view.findViewById(R.id.fr_child_car_is_here_car_number);
        arrivedButton = view.findViewById(R.id.fr_child_car_is_here_comming_button);
        arrivedButton.setOnClickListener(clickListener);

        showCarInfo();
        setupCostPlate();

        return view;
    }

    /**
     * The changed order is saved to config before showOrderStatus runs, so the stored order and
     * the displayed one carry the same status.
     */
    private void markPassengerComing() {
        getOrder().setStatus(7);
        App.instance.config.putOrder(getOrder());
        getAct().showOrderStatus(getOrder(), false);
    }

    private void showCarInfo() {
        carNameView.setText(getOrder().getCarName() + " " + getOrder().getCarColor());
        // Draws the small plate bitmap from the untrimmed car number.
        carNumberImage.setImageBitmap(BitmapUtils.createCarNumberBitmap(getAct(), getOrder().getCarNumber()));
    }

    private void setupCostPlate() {
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == arrivedButton) {
                // Order of steps: local status and screen update first, then the network call,
                // then the loader that event 23 hides.
                markPassengerComing();
                RequestSender.sendDriverArriveCall(getAct(), getOrder());
                showLoader();
            }
        }
    };

    @Override
    public String getScreenName() {
        return "FWorkOrderCarIsHere";
    }

    @Override
    public boolean isSideMenuEnabled() {
        // Returning false keeps the side menu disabled while this screen is shown.
        return false;
    }

    @Override
    protected String getLogName() {
        return "CarIsHereFragment";
    }
}
