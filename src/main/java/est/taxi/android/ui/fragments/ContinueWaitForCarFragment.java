/*
 * Asks the passenger whether to keep waiting for a car or cancel the order, and plays a
 * notification sound when the view is created. The wait button sends the set-order-idle-time
 * request straight away. The cancel button first shows a confirmation dialog and sends the cancel
 * request from its callback. Both requests show a loader, which is hidden when event code 34
 * arrives; when that response is not a success, its text, if any, is shown as a toast.
 */
package est.taxi.android.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import est.taxi.android.R;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.utils.AppUtils;
import est.taxi.android.utils.MessageUtils;
import est.taxi.android.utils.ResponseChecker;

public class ContinueWaitForCarFragment extends OrderStatusParentFragment {

    private Button waitButton, cancelButton;

    public static OrderStatusParentFragment newInstance(PsgrOrder order) {
        ContinueWaitForCarFragment details = new ContinueWaitForCarFragment();
        Bundle args = new Bundle();
        args.putSerializable("order", order);
        details.setArguments(args);
        return details;
    }

    @SuppressWarnings("unused")
    @Override
    public void onEvent(ArgsBuilder args) {
        super.onEvent(args);
        // Success is judged by ResponseChecker here, not by codeOnly as on the other status
        // screens.
        if (args.code == 34) {
            hideLoader();
            if (ResponseChecker.isSuccess(args)) {
                Logger.debug("ContinueWaitForCarFragment", "Broadcast received - list updated!");
            } else if (args.text != null) {
                Toast.makeText(getAct(), args.text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createOrderView(inflater, container, R.layout.fr_child_continue_wait_for_car);

        waitButton = (Button) view.findViewById(R.id.fr_continue_wait_for_car_wait);
        waitButton.setOnClickListener(clickListener);
        cancelButton = (Button) view.findViewById(R.id.fr_continue_wait_for_car_cancel);
        cancelButton.setOnClickListener(clickListener);

        // Runs on every view creation, so re-creating the view plays the sound again.
        AppUtils.playNotificationSound(getAct());

        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == waitButton) {
                // The loader shown here is hidden by the code 34 handler.
                RequestSender.sendSetOrderIdleTime(getAct(), getOrder());
                showLoader();
            } else if (view == cancelButton) {
                // The cancel request and loader run inside the dialog callback, so nothing is sent
                // until that callback fires.
                MessageUtils.showConfirmDialog(getAct(), getStringRes(R.string.order_status_want_to_cancel_order), true, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RequestSender.sendCancelOrder(getAct(), getOrder());
                        showLoader();
                    }
                });
            }
        }
    };

    @Override
    public String getScreenName() {
        return "FWorkOrderContinueWaitForCar";
    }

    @Override
    protected String getLogName() {
        return "ContinueWaitForCarFragment";
    }
}
