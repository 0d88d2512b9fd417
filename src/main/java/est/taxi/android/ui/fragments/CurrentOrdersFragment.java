/*
 * Lists the passenger's active orders followed by order history as one mixed list of PsgrOrder and
 * HistorycalOrder items, backed by the orders field and MyOrdersAdapter. The list is rebuilt from
 * the shared PassengerState on create, on resume and on several event codes. When the view is
 * created, history is also requested from the server: 10 entries from history.count when the list
 * is empty, otherwise 3 from offset 0. With new auth the request uses the default phone and access
 * token; otherwise it uses the device id. Event 43 restores the session through OrderCallback,
 * which repeats the request with the new cookie or falls back to the cached list.
 */
package est.taxi.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.auth.AuthClient;
import app.auth.Inner.model.APIError;
import est.auth.callback.ErrorTextStepCallback;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.HistorycalOrder;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.RequestSender;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.state.PassengerState;
import est.taxi.android.ui.components.MyOrdersAdapter;
import est.taxi.android.utils.ResponseChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CurrentOrdersFragment extends BaseActionBarFragment {

    /**
     * The adapter is built over this same list, so it is cleared and refilled in place and the
     * adapter is then notified.
     */
    private ArrayList<Object> orders;
    private MyOrdersAdapter ordersAdapter;

    /**
     * Created in the constructor so event handlers that run before onCreateView still have a list
     * to fill.
     */
    public CurrentOrdersFragment() {
        orders = new ArrayList<Object>();
    }

    public static CurrentOrdersFragment newInstance() {
        return new CurrentOrdersFragment();
    }

    private static PassengerState getDataStore() {
        return App.instance.config;
    }

    private static AuthClient getAuthManager() {
        return App.instance.getAuthClient();
    }

    @SuppressWarnings("unused")
    @Override
    public void onEvent(ArgsBuilder args) {
        // Codes 30 and 31 rebuild the list from active orders only, without history, and only on a
        // successful response.
        if (args.code == 30 || args.code == 31) {
            if (ResponseChecker.isSuccess(args)) {
                orders.clear();
                orders.addAll(getDataStore().getOrders());
                if (ordersAdapter != null) {
                    ordersAdapter.notifyDataSetChanged();
                }
                hideLoader();
                Logger.debug("CurrentOrdersFragment", "Broadcast received - list updated!");
            }
        }

        // The loader is hidden for every event, including codes this screen does not handle.
        hideLoader();
        // Code 1: a success rebuilds orders plus cached history; a failure goes through
        // loadOrders, which also appends a HistorycalOrder(3) entry and shows the error text.
        if (args.code == 1) {
            if (ResponseChecker.isSuccess(args)) {
                refreshOrderList();
            } else {
                loadOrders(args.text);
            }
        } else if (args.code == 43) {
            // The callback holds the fragment weakly, so a pending session restore does not keep
            // the fragment alive.
            getAuthManager().restoreSession(new OrderCallback(this));
        }
    }

    /**
     * Every callback method returns at once when the fragment reference has been cleared.
     */
    private static final class OrderCallback implements ErrorTextStepCallback {

        private final WeakReference<CurrentOrdersFragment> orderRef;

        OrderCallback(CurrentOrdersFragment fragment) {
            orderRef = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(String cookie) {
            CurrentOrdersFragment fragment = orderRef.get();
            if (fragment == null) return;
            // Same paging rule as onCreateView: an empty list asks for 10 entries starting at
            // history.count, otherwise 3 from offset 0, with the restored cookie in place of the
            // access token.
            if (fragment.ordersAdapter.getCount() == 0) {
                fragment.showLoader();
                String token = getAuthManager().getDefaultPhone(false);
                // A request is sent only with a default phone and an authorized client.
                if (token != null &&
                        getAuthManager().isAuthorized()) {
                    RequestSender.sendGetHistoryV2(
                            fragment.getAct(), token, getDataStore().history.count, 10, cookie
                    );
                }
            } else {
                String token = getAuthManager().getDefaultPhone(false);
                if (token != null &&
                        getAuthManager().isAuthorized()) {
                    RequestSender.sendGetHistoryV2(
                            fragment.getAct(), token, 0, 3, cookie
                    );
                }
            }
        }

        @Override
        public void onError(APIError error) {
            CurrentOrdersFragment fragment = orderRef.get();
            if (fragment == null) return;
            // Both error paths rebuild the list from cache, with no toast.
            fragment.reloadOrders();
        }

        @Override
        public void onFailure(APIError error) {
            CurrentOrdersFragment fragment = orderRef.get();
            if (fragment == null) return;
            fragment.reloadOrders();
        }
    }

    private void reloadOrders() {
        loadOrders(null);
    }

    /**
     * Rebuilds from cached orders and history and appends a HistorycalOrder(3) as the last item. A
     * null history becomes an empty list, so that entry is still added. Text, when not null, is
     * shown as a toast.
     */
    private void loadOrders(String text) {
        orders.clear();
        ArrayList<PsgrOrder> orderList = getDataStore().getOrders();
        orders.addAll(orderList);

        ArrayList<HistorycalOrder> history = getDataStore().getHistory();
        if (history == null) {
            history = new ArrayList<HistorycalOrder>();
        }

        HistorycalOrder historycalOrder = new HistorycalOrder(3);
        history.add(historycalOrder);
        orders.addAll(history);
        if (ordersAdapter != null) {
            ordersAdapter.notifyDataSetChanged();
        }

        if (text != null) {
            Toast.makeText(getAct(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as loadOrders but without the extra HistorycalOrder(3) entry and without notifying the
     * adapter, which callers do themselves.
     */
    private void fillOrderList() {
        orders.clear();
        ArrayList<PsgrOrder> orderList = getDataStore().getOrders();
        orders.addAll(orderList);

        ArrayList<HistorycalOrder> history = getDataStore().getHistory();
        if (history != null) {
            orders.addAll(history);
        }
    }

    private void refreshOrderList() {
        fillOrderList();
        if (ordersAdapter != null) {
            ordersAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateWithMenu comes from BaseActionBarFragment.
        View view = inflateWithMenu(inflater, container, R.layout.fr_current_orders_list);
        fillOrderList();
        ordersAdapter = new MyOrdersAdapter(inflater, orders);
        ListView ordersListView = (ListView) view.findViewById(R.id.fr_current_orders_list_view);
        ordersListView.setOnItemClickListener(itemClickListener);
        ordersListView.setAdapter(ordersAdapter);
        if (ordersAdapter != null) {
            ordersAdapter.notifyDataSetChanged();
        }
        boolean newAuth = App.instance.usesNewAuth();
        // The count comes from the list just filled from cache: an empty list means there is
        // nothing to show yet, so a loader appears and a page of 10 is requested.
        if (ordersAdapter.getCount() == 0) {
            showLoader();
            if (newAuth) {
                String token = getAuthManager().getDefaultPhone(false);
                if (token != null &&
                        getAuthManager().isAuthorized()) {
                    String cookie = getAuthManager().getAccessToken();
                    RequestSender.sendGetHistoryV2(
                            getAct(), token, getDataStore().history.count, 10, cookie
                    );
                }
            } else {
                // Old-auth requests are keyed by the trimmed device id instead of a phone and
                // token.
                RequestSender.sendGetHistory(getAct(), App.instance.preferences.getDeviceId().trim(), getDataStore().history.count, 10);
            }
        } else {
            if (newAuth) {
                String token = getAuthManager().getDefaultPhone(false);
                if (token != null &&
                        getAuthManager().isAuthorized()) {
                    String cookie = getAuthManager().getAccessToken();
                    RequestSender.sendGetHistoryV2(
                            getAct(), token, 0, 3, cookie
                    );
                }
            } else {
                RequestSender.sendGetHistory(getAct(), App.instance.preferences.getDeviceId().trim(), 0, 3);
            }
        }
        return view;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            // Items are told apart by runtime type; a history item opens only when getState()
            // returns 0, and other states do nothing on tap.
            Object object = ordersAdapter.getItem(index);
            if (object instanceof PsgrOrder) {
                PsgrOrder order = (PsgrOrder) object;
                getAct().showOrderStatus(order, false);
            } else if (object instanceof HistorycalOrder) {
                HistorycalOrder historyOrder = (HistorycalOrder) object;
                if (historyOrder.getState() == 0) {
                    getAct().showHistoryOrder(historyOrder);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds from cache on every resume so that changes stored while away show up.
        fillOrderList();
        if (ordersAdapter != null) {
            ordersAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getScreenName() {
        return "FWorkOrdersList";
    }

    @Override
    protected String getLogName() {
        return "CurrentOrdersFragment";
    }
}
