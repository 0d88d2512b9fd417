/*
 * Exercises the passenger socket protocol as App drives it. Before each test, OrderJobsTest.logIn
 * signs in, and the test waits until PassengerState holds session parameters. Each test then sends
 * requests through RequestSender or the network manager and polls config until the reply shows up
 * there. The helpers build on each other: found runs an address search and picks one result by
 * name, route builds a take-order from two found addresses, and takeOrder sends that route and
 * expects exactly one order. Assertions check both the app side (config) and what servers.socket
 * received or holds.
 */
package est.taxi.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.OrderJobsTest;
import est.taxi.android.Start;
import est.taxi.android.json.PsgrAddr;
import est.taxi.android.json.PsgrAddrHouse;
import est.taxi.android.json.PsgrCalcCostResult;
import est.taxi.android.json.responses.CmdResult;
import est.taxi.android.log.ResultListener;
import est.taxi.android.network.socket_requests.PsgrCancelOrder;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.network.socket_requests.PsgrTakeOrder;
import est.taxi.android.state.PassengerState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import est.taxi.android.HostRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.SocketStandIn;
import stubs.StandInServers;

/** The passenger protocol through PassengerSocketClient as App makes it, against the socket stand-in. */
@RunWith(HostRunner.class)
public class PassengerProtocolTest {
    static StandInServers servers;
    Act act;
    PassengerState config;

    @BeforeClass
    public static void startServers() throws Exception {
        Start.startServers(); // OrderJobsTest.logIn() registers its person on Start's stand-ins
        // Kept in a static field so stopServers and the tests can reach the socket server,
        // including what it received and each order's status.
        servers = Start.servers;
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Before
    public void logIn() throws Exception {
        act = OrderJobsTest.logIn();
        // A non-empty session parameter shows that the socket login has been answered. Until then,
        // tests that read service levels or orders from config would see empty state.
        waitFor(() -> !App.instance.config.getSessionParam().isEmpty());
        config = App.instance.config;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Start.waitFor(condition);
    }

    private PsgrAddr found(String pattern, String name) throws InterruptedException {
        RequestSender.sendFindAddress(act, pattern, 0);
        // Matching the stored pattern against this search keeps an earlier search's results from
        // being read. For example, route searches "station" and then "airport", and the second
        // wait only ends once the airport results have replaced the station ones.
        waitFor(() -> pattern.equals(config.getAddrContainer().getPattern()));
        // Takes the first result whose name matches exactly. When none matches, the AssertionError
        // names the pattern so the failing search is clear.
        for (PsgrAddr a : config.getAddrContainer().getAddresses()) if (name.equals(a.getAddressName())) return a;
        throw new AssertionError(name + " not found for " + pattern);
    }

    private PsgrTakeOrder route() throws InterruptedException {
        PsgrTakeOrder order = new PsgrTakeOrder();
        order.setFromAddress(found("station", "Central station"), false);
        order.setToAddress(found("airport", "Airport"), 0);
        // Service levels are keyed by a Long id. Level 2 is the one calculatesTheCostOfARoute
        // expects to see sent as "id-of-sl":2.
        order.setServiceLevel(config.getServiceLevels().get(2L));
        return order;
    }

    private PsgrOrder takeOrder() throws InterruptedException {
        PsgrTakeOrder order = route();
        order.fillRequest();
        RequestSender.sendTakeOrder(act, order);
        waitFor(() -> config.getOrders().size() == 1);
        assertEquals(1, config.getOrders().size());
        return config.getOrders().get(0);
    }

    private int statusOf(long id) {
        // Returns -1 when the order is not in config, so a removed order never matches any status
        // the test expects.
        for (PsgrOrder o : config.getOrders()) if (o.getId() == id) return o.getStatus();
        return -1;
    }

    @Test
    public void logsInOnTheSocketAndGetsTheSessionParameters() {
        String init = servers.socket.lastReceived("psgr-init");
        assertNotNull(init);
        // Taxi 11 is the default taxi for city 1 in AuthStandIn's directory. The access token must
        // be the one the auth client currently holds.
        assertTrue(init, init.contains("\"taxi-id\":11") && init.contains("\"access-token\":\"" + App.instance.getAuthClient().getAccessToken() + "\""));
        assertTrue(config.getSessionParam().getTimestamp() > 0);
        assertEquals(2, config.getServiceLevels().size());
        assertTrue(servers.socket.lastReceived("psgr-get-referrals") != null);
    }

    @Test
    public void findsAnAddressAndItsHouses() throws Exception {
        PsgrAddr street = found("lenina", "Lenina street");
        RequestSender.sendFindAddressHouses(act, street.getId(), "1");
        waitFor(() -> config.getHouses().getHouses() != null && !config.getHouses().getHouses().isEmpty());
        List<String> houses = new ArrayList<>();
        for (PsgrAddrHouse h : config.getHouses().getHouses()) houses.add(h.getHouse());
        // The house query "1" matches house 1 and houses 10 to 19, which makes eleven results in
        // this order.
        assertEquals(List.of("1", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19"), houses);
        assertEquals(11001, config.getHouses().getHouses().get(0).getAddressId());
    }

    @Test
    public void calculatesTheCostOfARoute() throws Exception {
        RequestSender.sendCalcCost(act, route());
        waitFor(() -> config.getCalcCostResult() != null && config.getCalcCostResult().getCalcCostId() > 0);
        PsgrCalcCostResult cost = config.getCalcCostResult();
        // The route must be longer than the 2 km included in the boarding fare; otherwise the
        // formula below would give less than 150. For example, 8000 m gives 150 + (8 - 2) * 30 =
        // 330, and the delta of 1 absorbs rounding.
        assertTrue(cost.getDistance() > 2000);
        // Comfort: 150 boarding with 2 km, then 30 a km
        assertEquals(150 + (cost.getDistance() / 1000.0 - 2) * 30, cost.getCost(), 1);
        assertTrue(servers.socket.lastReceived("psgr-calc-cost").contains("\"id-of-sl\":2"));
    }

    @Test
    public void takesAnOrderAndFollowsItsStatuses() throws Exception {
        PsgrOrder order = takeOrder();
        long id = order.getId();
        assertEquals(1, order.getStatus());
        assertEquals(1, servers.socket.status(id));
        // Each advance on the server moves the order one step, and the app must report these
        // statuses in this order. A further advance after 8 removes the order from config.
        for (int expected : new int[]{4, 3, 7, 8}) {
            servers.socket.advance(id);
            waitFor(() -> statusOf(id) == expected);
            assertEquals(expected, statusOf(id));
        }
        assertNotNull(config.getOrders().get(0).getCarNumber());
        servers.socket.advance(id);
        waitFor(() -> config.getOrders().isEmpty());
        assertTrue(config.getOrders().isEmpty());
    }

    @Test
    public void cancelsAnOrder() throws Exception {
        PsgrOrder order = takeOrder();
        RequestSender.sendCancelOrder(act, order);
        waitFor(() -> config.getOrders().isEmpty());
        assertTrue(config.getOrders().isEmpty());
        // The server side must also have marked the order as canceled, not just dropped it from
        // the app's list.
        assertEquals(SocketStandIn.CANCELED, servers.socket.status(order.getId()));
    }

    @Test
    public void aCommandAnsweredWithOkZeroGivesItsErrorText() throws Exception {
        AtomicReference<CmdResult> answer = new AtomicReference<>();
        // Sent straight through networkManager rather than RequestSender so the raw CmdResult
        // reaches this listener. Order 4242 is not among the orders these tests create, so the
        // server answers ok 0 with an error text.
        App.instance.networkManager.sendRequest(new PsgrCancelOrder(4242), new ResultListener() {
            public void onResult(CmdResult result) { answer.set(result); }
            public void onFailure() { }
        }, null);
        waitFor(() -> answer.get() != null);
        assertEquals(0, answer.get().getOk());
        assertEquals("Order 4242 not found", answer.get().getErr());
    }

    @Test
    public void reconnectsWhenTheConnectionIsLost() throws Exception {
        // The number of messages received before the drop. It must grow, because the client logs
        // in again after reconnecting.
        int logins = servers.socket.received.size();
        servers.socket.dropConnections();
        // Waiting for the disconnect first keeps the next wait from passing on the old connection
        // before the drop has been noticed.
        waitFor(() -> !App.instance.networkManager.isConnected());
        waitFor(() -> App.instance.networkManager.isConnected());
        assertTrue(App.instance.networkManager.isConnected());
        // The newest psgr-init must carry the reconnect flag, which tells a re-login apart from
        // the first one.
        assertTrue(servers.socket.lastReceived("psgr-init").contains("\"reconnect\":1"));
        assertTrue(servers.socket.received.size() > logins);
    }
}
