/*
 * Keeps the passenger's socket session with the server. It starts a ConnectionManager with a login
 * or init command, tracks the connection state, and routes each incoming JSON text through one of
 * two JsonRegistry dispatchers whose listeners update App.instance.config and the UI. Requests
 * sent through sendRequest get an increasing _CID_ and wait in pendingRequests until a CmdResult
 * with the matching name and id arrives, the connection drops, or a 60-second timer calls
 * connection.onCode(1). While logged in, a handler loop checks orders and a Timer refreshes
 * referrals every 3 minutes. The owner learns of events through message codes posted to its
 * Handler.
 */
package est.taxi.android.network;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.auth.Responses.Organization;
import app.auth.Responses.Taxi;
import est.connection.ConnectionManager;
import est.connection.callback.CodeListener;
import est.connection.callback.LogListener;
import est.connection.data.EstServerList;
import est.connection.json.JsonModel;
import est.connection.json.JsonRegistry;
import est.connection.json.SMapJSON;
import est.taxi.android.App;
import est.taxi.android.UnreadRefCodeUsageActivity;
import est.taxi.android.json.AddServiceProperties;
import est.taxi.android.json.Currency;
import est.taxi.android.json.DrvCurrency;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.json.PersonReferrals;
import est.taxi.android.json.PsgrAddr;
import est.taxi.android.json.PsgrAddrContainer;
import est.taxi.android.json.PsgrBonusInfo;
import est.taxi.android.json.PsgrCalcCostResult;
import est.taxi.android.json.PsgrContractor;
import est.taxi.android.json.PsgrCurrencies;
import est.taxi.android.json.PsgrHouses;
import est.taxi.android.json.PsgrLocale;
import est.taxi.android.json.PsgrQuickAddress;
import est.taxi.android.json.PsgrRefCarClass;
import est.taxi.android.json.PsgrServiceLevel;
import est.taxi.android.json.PsgrSessionParam;
import est.taxi.android.json.PsgrUnreadRefcodeUsage;
import est.taxi.android.json.PsgrZeroConfig;
import est.taxi.android.json.responses.CmdResult;
import est.taxi.android.log.Logger;
import est.taxi.android.log.ResultListener;
import est.taxi.android.network.handlers.BaseResponseHandler;
import est.taxi.android.network.handlers.NoPsgrOrdersHandler;
import est.taxi.android.network.handlers.PsgrSessionParamHandler;
import est.taxi.android.network.socket_requests.CmdGetReferrals;
import est.taxi.android.network.socket_requests.PsgrGetUnreadRefcodeUsage;
import est.taxi.android.network.socket_requests.PsgrInit;
import est.taxi.android.network.socket_requests.PsgrLogin;
import est.taxi.android.network.socket_requests.PsgrLoginBase;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.network.socket_requests.PsgrOrderDel;
import est.taxi.android.state.PassengerState;
import est.taxi.android.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The client passes itself to ConnectionManager as both listeners. onCode therefore receives
 * connection state changes, and onInfo and onWarning receive server text.
 */
public class PassengerSocketClient implements CodeListener, LogListener {

    /**
     * Handles every incoming message. connect replaces it with a freshly registered instance on
     * each new session.
     */
    JsonRegistry mainDispatcher;
    /**
     * Used only for login and init replies, to collect the initial orders and react to the login
     * CmdResult.
     */
    JsonRegistry initDispatcher;
    /**
     * Filled by the initDispatcher PsgrOrder listener and recreated before each login reply is
     * dispatched.
     */
    private ArrayList<PsgrOrder> initOrders;
    private boolean stopped;

    /**
     * Held weakly so the client does not keep the state object alive. Every read of the reference
     * checks for null and gives up if it is gone.
     */
    private WeakReference<PassengerState> screenRef;
    private WeakReference<Handler> ownerHandlerRef;

    /**
     * Read only in loadInitialData, which skips the unread referral-code request while this is
     * null.
     */
    private Organization organization = null;

    // Состояние подключения за пределами класса публично недоступно
    private ConnectionManager connection = null;
    // 0 — нет соединения, 1 — соединение установлено, ожидается вход, 2 — вход выполнен
    private int state = 0;
    private String logTag = getClass().getSimpleName();
    /**
     * Names of the PsgrOrder models seen during the current handleResponse call. handleResponse
     * resets it and the main PsgrOrder listener fills it.
     */
    private ArrayList<String> orderIds;

    /**
     * Incremented before each send, so the first request carries _CID_ 1. The command name plus
     * this number forms the pending-request key.
     */
    private int requestCounter;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the client, so
     * periodicCheck runs on that thread.
     */
    private Handler handler;

    private Timer refreshTimer;
    private RefreshReferralTask refreshTask;

    /**
     * Shared by sendRequest, response dispatch, connection loss and timeouts. Every access
     * synchronizes on the list itself.
     */
    private final LinkedList<PendingRequest> pendingRequests = new LinkedList<PendingRequest>();

    public PassengerSocketClient(Handler ownerHandler, PassengerState gateway) {
        // These dispatchers have no listeners yet. connect replaces them with registered ones
        // before starting a connection.
        mainDispatcher = new JsonRegistry();
        initDispatcher = new JsonRegistry();
        initOrders = new ArrayList<PsgrOrder>();

        stopped = false;

        screenRef = new WeakReference<PassengerState>(gateway);
        ownerHandlerRef = new WeakReference<Handler>(ownerHandler);
        orderIds = new ArrayList<String>();
        requestCounter = 0;
        handler = new Handler();

    }

    /**
     * Универсальный метод служебных сообщений для объекта-владельца клиента
     *
     * @param event код события
     */
    void notifyOwner(int event) {
        // Posts an empty message whose what field is the event code. The codes used here are 0
        // (init-dispatched CmdResult), 1 (connection lost), 100 (logged in) and 102
        // (disconnected). If the owner's Handler is gone, the event is only logged.
        Handler handler = ownerHandlerRef.get();
        if (handler != null) {
            handler.sendEmptyMessage(event);
        } else Log.d("anddr", "notifyOwner NULL " + event);
    }

    /**
     * @return признак установленного соединения с сервером
     */
    public boolean isConnected() {
        // State 1, where the socket is up but the login reply has not arrived, still counts as not
        // connected, so sendRequest fails at once in that state.
        return state == 2;
    }

    private void startRefreshTimer() {
        // Cancelling the previous timer keeps repeated connect codes from stacking several refresh
        // timers.
        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = new Timer();
        refreshTask = new RefreshReferralTask();
        // The first run comes 180000 ms after start, then again every 180000 ms.
        refreshTimer.schedule(refreshTask, 3 * 60 * 1000, 3 * 60 * 1000);
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            // cancel stops future runs and purge drops the cancelled task. The field is not
            // cleared, and startRefreshTimer cancels it again harmlessly.
            refreshTimer.purge();
        }
    }

    // Коды соединения: 0 — установлено, 1 и 2 — потеряно (при 2 возможно переподключение)
    @Override
    public void onCode(int code) {
        if (code == 0) {
            // Only the login reply raises the state to logged-in; an established socket alone does
            // not.
            state = 1;
            startRefreshTimer();
        } else if (code == 1 || code == 2) {
            stopRefreshTimer();
            state = 0;

            // Each pending request is failed and its timer cancelled, so no timeout fires later
            // for a request that has already been reported as failed.
            synchronized (pendingRequests) {
                for (PendingRequest request : pendingRequests) {
                    if (request.callback != null) request.callback.onFailure();
                    request.cancelTimeout();
                }
                pendingRequests.clear();
            }
            notifyOwner(1);
            PassengerState gateway = null;
            if (this.screenRef != null) {
                gateway = screenRef.get();
            }

            // Reconnection happens only for code 2, and only if the state object still exists and
            // has reconnection enabled. The thread sleeps 500 ms while holding the lock on this,
            // blocking the thread that reported the loss.
            if (code == 2 && gateway != null && gateway.isReconnectionActivated()) {
                synchronized (this) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        // noop
                    }
                }
                // connection is null after disconnect, so a loss reported after a deliberate stop
                // does not reconnect.
                if (connection != null) {
                    connection.connect();
                }
            }
        }
    }

    public void disconnect() {
        // Stops the referral timer and the order-check loop before stopping the connection. Owner
        // event 102 is sent even when no connection was open.
        stopRefreshTimer();

        handler.removeCallbacks(periodicCheck);
        stopped = true;
        if (connection != null) {
            connection.stop();
            connection = null;
            state = 0; // stopped on purpose: the reader may end before it reports the loss
        }
        notifyOwner(102);
    }

    /**
     * Returns without doing anything if the state object is gone or the stored profile has city id
     * -1.
     */
    public void connect(Taxi taxi, boolean init) {
        PassengerState gateway = screenRef.get();
        if (gateway == null) return;
        PassengerProfile params = App.instance.preferences.getDeviceProfile();

        if (params.getCityId() == -1) return;
        // Tears down any earlier session first, which also sends event 102 to the owner. That is
        // why stopped is reset immediately afterwards.
        disconnect();
        stopped = false;
        mainDispatcher = new JsonRegistry();
        initDispatcher = new JsonRegistry();
        // Listeners are registered before start, so the very first reply already finds them.
        registerMainHandlers();
        registerInitHandlers();

        connection = new ConnectionManager(this, this);
        // If this is off, auto-reconnect is only switched on later, when the init-dispatched
        // CmdResult reports ok equal to 1.
        if (gateway.isReconnectionActivated())
            connection.setAutoReconnect(true);

        EstServerList eventServers = params.getServers();
        PsgrLoginBase loginCommand = null;
        // init sends PsgrInit with the auth access token; otherwise PsgrLogin is sent with the
        // stored device id.
        if (init) {
            loginCommand = createInitCommand(taxi);
        } else {
            loginCommand = createLoginCommand();
        }
        Logger.logWithCaller(this, getClass().getSimpleName(), "" + loginCommand.toJsonString());

        connection.start(eventServers, loginCommand);
    }

    private PsgrLoginBase createInitCommand(Taxi taxi) {
        String accessToken = App.instance.getAuthClient().getAccessToken();
        // With no taxi given, the taxi, city and settlement ids come from the stored device
        // profile instead.
        if (taxi == null) {
            PassengerProfile params = App.instance.preferences.getDeviceProfile();
            return new PsgrInit(params.getTaxiId(), params.getCityId(), params.getSettlementId(), accessToken);
        }
        return new PsgrInit(taxi.getTaxiId(), taxi.getCityId(), taxi.getSettlementId(), accessToken);
    }

    private PsgrLoginBase createLoginCommand() {
        PassengerProfile params = App.instance.preferences.getDeviceProfile();
        return new PsgrLogin(params.getTaxiId(), params.getCityId(), params.getSettlementId(), App.instance.preferences.getDeviceId());
    }

    @Override
    public void onInfo(String text) {
        // The login or init reply is recognised by a plain substring match on the raw text, so the
        // key and value must appear exactly as "cmd-name":"psgr-login" with no spaces around the
        // colon.
        if (text.contains("\"cmd-name\":\"psgr-login\"") || text.contains("\"cmd-name\":\"psgr-init\"")) {
            handleLoginResponse(text);
            return;
        }
        handleResponse(text);
    }

    @Override
    public void onWarning(String text) {
        // Warnings go through the ordinary dispatch and never through login handling.
        handleResponse(text);
    }

    private void handleLoginResponse(String text) {
        // Cached session parameters, service levels and addresses are cleared, and polling is
        // stopped, so that data from the new session replaces the old.
        App.instance.config.resetSessionParam();
        App.instance.config.clearServiceLevels();
        App.instance.config.resetAddressesByKey();
        App.instance.config.stopPolling();

        // The state must reach logged-in before loadInitialData, because sendRequest refuses to
        // send in any other state.
        state = 2;
        // Removing any queued run before posting keeps repeated logins from starting a second
        // check loop.
        handler.removeCallbacks(periodicCheck);
        handler.post(periodicCheck);

        notifyOwner(100);

        loadInitialData();

        initOrders = new ArrayList<PsgrOrder>();
        // This dispatch fills initOrders and runs the init CmdResult listener, which may
        // disconnect if the login failed.
        initDispatcher.dispatch(text);

        // A non-empty list replaces the stored orders and triggers the order handler; an empty one
        // resets the stored orders and triggers the no-orders handler.
        if (initOrders.size() > 0) {
            App.instance.config.replaceOrders(initOrders);
            checkPendingOrders();
            new PsgrOrder.Handler().deliverResult(App.instance.getBaseContext(), (String) null, null);
        } else {
            App.instance.config.resetOrders();
            new NoPsgrOrdersHandler().deliverResult(App.instance.getBaseContext(), (String) null, null);
        }
        // The same text then goes through mainDispatcher, so session parameters, profile and other
        // models in the reply are applied, and each order is put again. Finally the
        // command-specific handler receives the raw text.
        handleResponse(text);
        (text.contains("\"cmd-name\":\"psgr-init\"") ? new PsgrInit.Handler() : new PsgrLogin.Handler()).deliverResult(App.instance.getBaseContext(), text, null);
    }

    /**
     * Периодическая проверка заказов каждые 2 секунды
     */
    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            checkPendingOrders();
            syncOrderService();
            // The runnable reposts itself after each run. Only disconnect and a new login remove
            // it; a connection loss in onCode does not.
            handler.postDelayed(this, 2000L);
        }
    };

    void handleResponse(String text) {
        orderIds = new ArrayList<String>();

        // Listeners run during dispatch and may append to orderIds. Handlers are created only
        // after dispatch finishes: for example, two PsgrOrder updates in one message give two
        // deliveries, in arrival order.
        mainDispatcher.dispatch(text);

        for (String orderId : orderIds) {
            BaseResponseHandler.createHandler(orderId).deliverResult(App.instance.getBaseContext(), (String) null, null);
        }
    }

    private void registerMainHandlers() {
        mainDispatcher
                .register(new PsgrOrder(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        // The order is stored before checkPendingOrders, so the new order is
                        // included in the time and status check.
                        App.instance.config.putOrder((PsgrOrder) model);
                        checkPendingOrders();
                        if (App.instance.getCurrentActivity() != null) {
                            App.instance.getCurrentActivity().notifyNewOrder((PsgrOrder) model);
                        }
                        orderIds.add(model.getName());
                    }
                })
                .register(new PsgrOrderDel(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        // The order is removed using both its id and its status, and the handler
                        // receives the model's JSON text.
                        App.instance.config.removeOrder(((PsgrOrderDel) model).getOrderId(), ((PsgrOrderDel) model).getStatus());
                        BaseResponseHandler.createHandler(model.getName())
                                .deliverResult(App.instance.getBaseContext(), model.getJson().toString(), null);
                    }
                })
                .register(new PsgrSessionParam(null), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        PsgrSessionParam oldParam = App.instance.config.getSessionParam();
                        // Incoming fields are merged into the existing session parameters rather
                        // than replacing them.
                        oldParam.mergeFrom(model);
                        App.instance.config.setSessionParam(oldParam);
                        new PsgrSessionParamHandler().deliverResult(App.instance.getBaseContext(), (String) null, null);
                    }
                })
                .register(new PassengerProfile((String) null), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        App.instance.config.addPassengerProfile((PassengerProfile) model);
                    }
                })
                .register(new CmdResult(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        CmdResult result = (CmdResult) model;
                        String cmdName = result.getCmdName();

                        ResultListener listener = null;
                        Bundle bundle = null;

                        // A result without a command name cannot be matched and is ignored.
                        if (cmdName == null) return;

                        synchronized (pendingRequests) {
                            for (PendingRequest request : pendingRequests) {
                                // Matching uses the same concatenation as sendRequest: a request
                                // named N sent with counter 7 is stored as "N7", and a result with
                                // command name N and cid 7 finds it.
                                if (!(cmdName + result.getCid()).equals(request.requestKey)) continue;
                                listener = request.callback;
                                bundle = request.extras;
                                // The loop breaks right after the removal, so the for-each
                                // iterator is never advanced over the changed list.
                                pendingRequests.remove(request);
                                request.cancelTimeout();
                                break;
                            }
                        }

                        // The callback and the bundle handler run outside the lock, so they may
                        // send new requests.
                        if (listener != null) {
                            listener.onResult(result);
                        }
                        // Only requests sent with extras carrying est.REQUEST_HANDLER get this
                        // second delivery, which receives the result JSON and the original bundle.
                        if (bundle != null) {
                            BaseResponseHandler handler = (BaseResponseHandler) bundle.getSerializable("est.REQUEST_HANDLER");
                            if (handler != null) {
                                handler.deliverResult(App.instance.getBaseContext(), model.toJsonString(), bundle);
                            }
                        }
                    }
                })
                .register(new PsgrLocale(null), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        App.instance.config.setLocale((PsgrLocale) model);
                    }
                }).register(new Currency(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                    }
                })
                .register(new PsgrCurrencies(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        PsgrCurrencies newCurrencies = (PsgrCurrencies) model;
                        // An empty or missing currency list is ignored, so the previously stored
                        // currencies stay in place.
                        if (newCurrencies != null && newCurrencies.getCurrencies() != null &&
                                newCurrencies.getCurrencies().size() > 0) {
                            ArrayList<DrvCurrency> currencies = newCurrencies.getCurrencies();
                            App.instance.config.setCurrencies(currencies);
                        }
                    }
                }).register(new PsgrBonusInfo(null), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        App.instance.config.setBonusInfo((PsgrBonusInfo) model);
                    }
                }).register(new PsgrRefCarClass(null), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        App.instance.config.setRefCarClass((PsgrRefCarClass) model);
                    }
                }).register(new PsgrZeroConfig(null), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        App.instance.config.applyZeroConfig((PsgrZeroConfig) model);
                    }
                }).register(new PsgrSessionParam(null), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        PsgrSessionParam oldParam = App.instance.config.getSessionParam();
                        oldParam.mergeFrom(model);
                        App.instance.config.setSessionParam(oldParam);
                        new PsgrSessionParamHandler().deliverResult(App.instance.getBaseContext(), (String) null, null);
                    }
                }).register(new PsgrAddr(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        App.instance.config.addAddressByKey((PsgrAddr) model);
                    }
                }).register(new PsgrQuickAddress(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        App.instance.config.addAddressByKey(((PsgrQuickAddress) model).getAddress());
                    }
                }).register(new PsgrContractor(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        App.instance.config.addContractor((PsgrContractor) model);
                    }
                }).register(new PsgrAddrContainer(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        App.instance.config.setAddrContainer((PsgrAddrContainer) model);
                    }
                }).register(new PsgrHouses(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        App.instance.config.setHouses((PsgrHouses) model);
                    }
                }).register(new PsgrCalcCostResult(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        App.instance.config.setCalcCostResult((PsgrCalcCostResult) model);
                    }
                }).register(new PersonReferrals(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        // Referrals are written to App.instance.config, not to the weakly held
                        // state object.
                        PassengerState gateway = App.instance.config;
                        if (gateway == null) return;
                        gateway.setReferrals((PersonReferrals) model);
                    }
                })
                .register(new PsgrServiceLevel(null), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        App.instance.config.addServiceLevel((PsgrServiceLevel) model);
                    }
                }).register(new AddServiceProperties(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                    }
                }).register(new PsgrUnreadRefcodeUsage(null), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        // Unread usages go to the weakly held state object and are dropped if it
                        // is gone.
                        PassengerState gateway = screenRef.get();
                        if (gateway == null) return;
                        PsgrUnreadRefcodeUsage unreadRefcodeUsage = (PsgrUnreadRefcodeUsage) model;
                        if (unreadRefcodeUsage != null) {
                            gateway.addUnreadUsage(unreadRefcodeUsage);
                        }
                    }
                });
    }

    private void checkPendingOrders() {
        // Without session parameters there is no time difference to compare tariff times against,
        // so nothing is checked.
        PsgrSessionParam params = App.instance.config.getSessionParam();
        if (params.isEmpty()) return;
        ArrayList<PsgrOrder> orders = App.instance.config.getOrders();
        if (orders.size() > 0) {
            // Stored orders with no login in place ask the connection to connect.
            if (!isConnected()) {
                if (connection != null) {
                    connection.connect();
                }
            }

            // Converts local time to server time. For example, now 1000000 with difference 5000
            // gives 995000, so a status-1 order with tariff time 990000 matches. Status 3 always
            // matches.
            long currentTime = System.currentTimeMillis() - params.getTimeDifference();
            for (PsgrOrder order : orders) {
                if (order.getStatus() == 3 || (order.getTariffTime() <= currentTime && order.getStatus() == 1)) {

                    if (!App.instance.isInForeground()) {
                        AppUtils.restartToMainScreen(App.instance.getBaseContext());
                    }

                    // Only the first matching order counts. It brings the app back to the main
                    // screen if the app is in the background.
                    break;
                }
            }
        }
    }

    private void syncOrderService() {
        ArrayList<PsgrOrder> orders = App.instance.config.getOrders();
        if (orders.size() > 0) {
            boolean executing = false;
            for (PsgrOrder order : orders) {
                // startAlert is called once for each order with status 3. The alert stops when no
                // order has that status or when there are no orders.
                if (order.getStatus() == 3) {
                    executing = true;
                    App.instance.startAlert();
                }
            }
            if (!executing) {
                App.instance.stopAlert();
            }
        } else {
            App.instance.stopAlert();
        }
    }

    private void registerInitHandlers() {
        // Only orders and CmdResult are registered here, so any other model in the login reply is
        // handled solely by mainDispatcher.
        initDispatcher
                .register(new PsgrOrder(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        initOrders.add((PsgrOrder) model);
                    }
                })
                .register(new CmdResult(), new JsonRegistry.UpdateListener() {
                    @Override
                    public void onUpdate(JsonModel model) {
                        CmdResult result = (CmdResult) model;

                        try {
                            notifyOwner(0);
                        } catch (Exception e) { /* noop */ }

                        // A failed result named init is only logged and the session stays up. A
                        // failure of any other command disconnects.
                        if (result.getOk() != 1) {
                            if (result.getCmdName().equals("init")) {
                                Logger.logDiagnosticInfo("init failed. " + result.getErr());
                            } else {
                                disconnect();
                                return;
                            }
                        } else {
                            if (result.getCmdName().equals("init")) {
                                Logger.logDiagnosticInfo("init okay. ");
                            }
                            if (connection != null) {
                                // Auto-reconnect is enabled only after a successful result.
                                connection.setAutoReconnect(true);
                            }
                        }

                    }
                });
    }

    public void loadInitialData() {
        // Referrals are always requested; the listeners here only print.
        requestReferrals(new ResultListener() {
            @Override
            public void onResult(CmdResult result) {
                System.out.println("init getReferrals");
            }

            @Override
            public void onFailure() {
                System.out.println("init getReferrals error");
            }
        });

        // The unread referral-code request needs the auth client, its organization and this
        // client's organization field to be non-null.
        if (App.instance.getAuthClient() == null || App.instance.getAuthClient().getOrganization() == null ||
                organization == null) return;
        if (App.instance.getCurrentActivity() != null) {
            App.instance.getCurrentActivity().setBusy(false);
        }
        requestUnreadRefcodeUsage(App.instance.getAuthClient().getPersonId(),
                App.instance.getAuthClient().getOrganization().getOrganizationId(), organization.getOrganizationId(), new ResultListener() {
                    @Override
                    public void onResult(CmdResult result) {
                        System.out.println("init getUnreadRefCode");
                        // The activity is shown only if the reply filled the unread-usage list in
                        // config.
                        if (App.instance.getCurrentActivity() != null && App.instance.config.unreadUsages.size() > 0) {
                            showUnreadRefCodeUsage();
                        }
                    }

                    @Override
                    public void onFailure() {
                        System.out.println("init getUnreadRefCode error");
                    }
                });
    }

    private void showUnreadRefCodeUsage() {
        // Skipped while the auth status is below 6 or the activity is busy. Marking the activity
        // busy after starting it with request code 123 keeps it from being opened twice.
        if (App.instance.getAuthClient().getStatus() < 6 || App.instance.getCurrentActivity().isBusy())
            return;
        App.instance.getCurrentActivity().startActivityForResult(UnreadRefCodeUsageActivity.createIntent(App.instance.getCurrentActivity()), 123);
        App.instance.getCurrentActivity().setBusy(true);
    }

    public void requestUnreadRefcodeUsage(long personId, long operatorId, long organizationId, final est.taxi.android.log.ResultListener listener) {
        // The wrapper calls the given listener without a null check, so callers must pass a
        // non-null listener. No extras are passed, so only the listener sees the result.
        sendRequest(new PsgrGetUnreadRefcodeUsage(personId, operatorId, organizationId), new est.taxi.android.log.ResultListener() {
            @Override
            public void onResult(CmdResult result) {
                listener.onResult(result);
            }

            @Override
            public void onFailure() {
                listener.onFailure();
            }
        }, null);
    }

    public void requestReferrals(final est.taxi.android.log.ResultListener listener) {
        PassengerState gateway = screenRef.get();
        // With the state object gone, the method returns without calling the listener at all.
        if (gateway == null) return;

        Bundle extraData = new Bundle();
        CmdGetReferrals command = new CmdGetReferrals(0);
        // The extras carry the command and its handler, so a matching CmdResult is also delivered
        // to CmdGetReferrals.Handler.
        extraData.putSerializable("est.REQUEST_OBJECT", command);
        extraData.putSerializable("est.REQUEST_HANDLER", new CmdGetReferrals.Handler());

        sendRequest(command, new est.taxi.android.log.ResultListener() {
            @Override
            public void onResult(CmdResult result) {
                if (listener != null) {
                    listener.onResult(result);
                }
            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onFailure();
                }
            }
        }, extraData);
    }

    public void sendRequest(SMapJSON json, ResultListener callback, Bundle extras) {
        // Fails at once, through the callback, unless the login has completed.
        if (!isConnected()) {
            if (callback != null) callback.onFailure();
            return;
        }

        requestCounter++;
        json.put("_CID_", Integer.valueOf(requestCounter));

        synchronized (pendingRequests) {
            // The entry is added before sending, so even a very fast reply finds it.
            pendingRequests.add(new PendingRequest(json.getName() + requestCounter, callback, extras));
        }

        try {
            connection.send(json.toJsonString());
        } catch (Exception e) {
            // With a null callback, a failed send leaves its entry pending until connection loss
            // or the 60 s timer.
            if (callback != null) {
                synchronized (pendingRequests) {
                    for (PendingRequest request : pendingRequests) {
                        if ((json.getName() + requestCounter).equals(request.requestKey)) {
                            pendingRequests.remove(request);
                            request.cancelTimeout();
                            break;
                        }
                    }
                }
                callback.onFailure();
            }
        }

    }

    private class RefreshReferralTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread and skips the request unless the session is logged in.
            if (!PassengerSocketClient.this.isConnected()) return;
            requestReferrals(new ResultListener() {
                @Override
                public void onResult(CmdResult result) {
                    System.out.println("RefreshReferralTask getReferrals");
                }

                @Override
                public void onFailure() {
                    System.out.println("RefreshReferralTask getReferrals error");
                }
            });

        }
    }

    /**
     * One in-flight request, holding the key it is matched by, its callback, its extras and a
     * dedicated timeout Timer.
     */
    class PendingRequest {
        String requestKey;
        ResultListener callback;
        Bundle extras;
        Timer timeoutTimer;

        public PendingRequest(String requestKey, ResultListener callback, Bundle extras) {
            this.requestKey = requestKey;
            this.callback = callback;
            this.extras = extras;

            this.timeoutTimer = new Timer();
            // Each entry starts its own Timer thread. If the entry has not been cancelled within
            // 60000 ms and has a callback, it calls connection.onCode(1). Any exception in that
            // call, including a null connection after disconnect, is swallowed.
            this.timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (callback != null) {
                            connection.onCode(1);
                        }
                    } catch (Exception e) { /* noop */ }
                }
            }, 60000L);
        }

        /**
         * Called whenever an entry leaves pendingRequests, so its timeout cannot fire afterwards.
         */
        void cancelTimeout() {
            try {
                this.timeoutTimer.cancel();
            } catch (Exception e) {
                Log.e("anddr", "", e);
            }
        }
    }

}
