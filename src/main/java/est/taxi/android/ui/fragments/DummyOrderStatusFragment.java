/*
 * Fallback order status screen for any status the parent's factory does not list. It builds the
 * shared order layout with a dummy child layout. Each time it resumes, it reports the order's JSON
 * through ErrorReporter.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import est.taxi.android.R;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.utils.ErrorReporter;

public class DummyOrderStatusFragment extends est.taxi.android.ui.fragments.OrderStatusParentFragment {

    /**
     * Stores the order under the "order" key, where getOrder() in the parent reads it back on
     * first use.
     */
    public static OrderStatusParentFragment newInstance(PsgrOrder order){
        OrderStatusParentFragment f = new DummyOrderStatusFragment();

        Bundle args = new Bundle();

        args.putSerializable("order", order);
        f.setArguments(args);

        return f;
    }




    public @Override View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState){
        return super.createOrderView(inflater, container, R.layout.fr_child_dummy);
    }



    public @Override String getScreenName() {
        return "FWorkOrderBadStatus";
    }




    @Override
    public void onResume() {
        super.onResume();
        // Any exception while building or sending the report is caught and dropped, so resuming
        // carries on.
        try{
            ErrorReporter.report(getAct(), getOrder().getJson().toString());
        } catch (Exception e){
        }
    }

    @Override
    protected String getLogName(){
        return "DummyStatusFragment";
    }
}
