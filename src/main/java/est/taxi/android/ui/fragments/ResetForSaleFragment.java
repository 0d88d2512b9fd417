/*
 * Offers the passenger a choice between resetting the order for sale and cancelling it, and plays
 * a notification sound when the view is created. The reset button sends the reset-for-sale request
 * straight away. The cancel button first asks for confirmation and sends the cancel request from
 * the dialog callback. Both show a loader that is hidden when event code 32 arrives: a bare
 * codeOnly event is only logged, and otherwise its text, if any, is shown as a toast.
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

public class ResetForSaleFragment extends OrderStatusParentFragment {

    private Button resetButton, cancelButton;

    public static OrderStatusParentFragment newInstance(PsgrOrder order) {
        ResetForSaleFragment details = new ResetForSaleFragment();
        Bundle args = new Bundle();
        args.putSerializable("order", order);
        details.setArguments(args);
        return details;
    }

    @SuppressWarnings("unused")
    @Override
    public void onEvent(ArgsBuilder args) {
        super.onEvent(args);
        // Any code 32 event hides the loader, whatever its payload.
        if (args.code == 32) {
            hideLoader();
            if (args.codeOnly) {
                Logger.debug("ResetForSaleFragment", "Broadcast received - list updated!");
            } else if (args.text != null) {
                Toast.makeText(getAct(), args.text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createOrderView(inflater, container, R.layout.fr_child_reset_for_sale);

        resetButton = (Button) view.findViewById(R.id.fr_child_reset_for_sale_reset);
        resetButton.setOnClickListener(clickListener);
        cancelButton = (Button) view.findViewById(R.id.fr_child_reset_for_sale_cancel);
        cancelButton.setOnClickListener(clickListener);

        // Runs on every view creation, so re-creating the view plays the sound again.
        AppUtils.playNotificationSound(getAct());

        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == resetButton) {
                RequestSender.sendResetForSale(getAct(), getOrder());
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
        return "FWorkOrderResetForSale";
    }

    @Override
    protected String getLogName() {
        return "ResetForSaleFragment";
    }
}
