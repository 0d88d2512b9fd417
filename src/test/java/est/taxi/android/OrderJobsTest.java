package est.taxi.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import est.taxi.android.json.MapCarInfo;
import est.taxi.android.json.PsgrAddr;
import est.taxi.android.json.PsgrAddrHouse;
import est.taxi.android.ui.fragments.CarIsGoingFragment;
import est.taxi.android.ui.fragments.CarIsHereFragment;
import est.taxi.android.ui.fragments.CarIsWaitingFragment;
import est.taxi.android.ui.fragments.ConnectionErrorFragment;
import est.taxi.android.ui.fragments.CreateOrderFragment;
import est.taxi.android.ui.fragments.CostDetailsFragment;
import est.taxi.android.ui.fragments.OrderParamsFragment;
import est.taxi.android.ui.fragments.PreorderTimeFragment;
import kankan.wheel.widget.WheelView;
import est.taxi.android.ui.fragments.CreateOrderCarsOnMapFragment;
import est.taxi.android.ui.balloon.CarOverlay;
import est.taxi.android.ui.balloon.OverlayManager;
import est.taxi.android.ui.fragments.ContinueWaitForCarFragment;
import est.taxi.android.ui.fragments.OrderStatusParentFragment;
import est.taxi.android.ui.fragments.FindAddressOnMapFragment;
import est.taxi.android.ui.fragments.HousesListFragment;
import est.taxi.android.ui.fragments.NearestCarsListFragment;
import est.taxi.android.ui.fragments.ResetForSaleFragment;
import est.taxi.android.ui.fragments.SettlementStreetsFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** J8-J12, J22: a logged-in passenger of Capital Taxi picks addresses, sets options, orders and follows the order. */
@RunWith(HostRunner.class)
public class OrderJobsTest {
    @BeforeClass
    public static void startServers() throws Exception {
        Start.startServers();
    }

    @AfterClass
    public static void stopServers() {
        Start.stopServers();
    }

    @After
    public void end() throws Exception {
        Start.end();
    }

    private static int people;

    /** The device stands in Moscow; a person registered elsewhere logs in by phone and password (J2) and gets the city's default taxi. */
    public static Act logIn() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7590);
        here.setLongitude(37.6180);
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        String digits = "900" + (1112233 + people++);
        SignInJobsTest.registerElsewhere("+7" + digits, "secret1");
        Act act = Start.launch();
        SignInJobsTest.logIn(act, digits, "secret1");
        Start.waitFor(() -> App.instance.networkManager.isConnected() && Start.top(act) instanceof CreateOrderFragment);
        assertTrue(App.instance.networkManager.isConnected());
        return act;
    }



    static void click(Act act, int id) {
        Start.top(act).getView().findViewById(id).performClick();
    }

    static String label(Object item) {
        if (item instanceof PsgrAddrHouse) return "house " + ((PsgrAddrHouse) item).getHouse() + ";";
        return item instanceof PsgrAddr ? ((PsgrAddr) item).getDisplayName().toLowerCase() : String.valueOf(item);
    }

    /** Clicks the first row of the list whose address name contains the text; false if none. */
    static boolean pick(Act act, int listId, String text) {
        ListView list = Start.top(act).getView().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label(list.getAdapter().getItem(i)).contains(text.toLowerCase())) {
                return list.performItemClick(null, i, i);
            }
        }
        return false;
    }

    static boolean hasRow(Act act, int listId, String text) {
        View v = Start.top(act).getView();
        ListView list = v == null ? null : v.findViewById(listId);
        if (list == null) return false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label(list.getAdapter().getItem(i)).contains(text.toLowerCase())) return true;
        }
        return false;
    }

    /** From the order screen: search a street, pick it, pick a house (pick-up); search a house directly (drop-off). */
    static void pickAddresses(Act act) throws Exception {
        click(act, R.id.fr_create_order_from_address_area);
        Start.waitFor(() -> Start.top(act) instanceof FindAddressOnMapFragment);
        ((EditText) Start.top(act).getView().findViewById(R.id.fr_parent_find_address_search_text)).setText("Lenina");
        Start.waitFor(() -> hasRow(act, R.id.fr_child_address_list_view, "Lenina street"));
        assertTrue(pick(act, R.id.fr_child_address_list_view, "Lenina street"));
        Start.waitFor(() -> Start.top(act) instanceof HousesListFragment && hasRow(act, R.id.fr_houses_list_list_view, "house 12;"));
        assertTrue(pick(act, R.id.fr_houses_list_list_view, "house 12;"));
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment);
        assertTrue(Start.texts(act).toString(), Start.texts(act).toString().contains("Lenina street"));

        android.view.ViewGroup to = Start.top(act).getView().findViewById(R.id.fr_create_order_to_addresses_area);
        to.getChildAt(0).performClick();
        Start.waitFor(() -> Start.top(act) instanceof FindAddressOnMapFragment);
        ((EditText) Start.top(act).getView().findViewById(R.id.fr_parent_find_address_search_text)).setText("Mira avenue 20");
        Start.waitFor(() -> hasRow(act, R.id.fr_child_address_list_view, "Mira avenue 20"));
        assertTrue(pick(act, R.id.fr_child_address_list_view, "Mira avenue 20"));
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment);
    }

    @Test
    public void j8PickAddressesByStreetAndHouseAndAnUnknownStreetFindsNothing() throws Exception {
        Act act = logIn();
        pickAddresses(act);
        List<String> shown = Start.texts(act);
        assertTrue(shown.toString(), shown.contains("Lenina street 12 (Moscow)"));
        assertTrue(shown.toString(), shown.contains("Mira avenue 20 (Moscow)"));

        click(act, R.id.fr_create_order_from_address_area);
        Start.waitFor(() -> Start.top(act) instanceof FindAddressOnMapFragment);
        click(act, R.id.fr_top_panel_button_1); // the top panel's plane button lists the airports, the train button the stations
        assertTrue(hasRow(act, R.id.fr_child_address_list_view, "Airport") && !hasRow(act, R.id.fr_child_address_list_view, "Central station"));
        click(act, R.id.fr_top_panel_button_1);
        click(act, R.id.fr_top_panel_button_2);
        assertTrue(hasRow(act, R.id.fr_child_address_list_view, "Central station") && !hasRow(act, R.id.fr_child_address_list_view, "Airport"));
        ((EditText) Start.top(act).getView().findViewById(R.id.fr_parent_find_address_search_text)).setText("Nowhere lane");
        // the search footer shows while the search runs and hides when the (empty) answer arrives
        Start.waitFor(() -> Start.top(act).getView().findViewById(R.id.ad_progress_footer_area).getVisibility() != View.VISIBLE);
        assertTrue(Start.servers.socket.received.stream().anyMatch(c -> c.contains("psgr-find-address") && c.contains("Nowhere lane")));
        assertFalse(hasRow(act, R.id.fr_child_address_list_view, "nowhere"));
    }

    /** J8: a settlement found by name opens its streets; a street there, then a house, is the pick-up. (The apartment screen,
     *  SetApartmentFragment, is not reached from address picking: only restoreRootFragment opens it, for an incomplete profile.) */
    @Test
    public void j8PickAStreetOfASettlement() throws Exception {
        Act act = openStreetsOfZelenograd();
        assertEquals("Zelenograd", shown(act, R.id.fr_settlements_streets_list_name));
        assertTrue(pick(act, R.id.fr_settlements_streets_list_list_view, "Panfilova street"));
        Start.waitFor(() -> Start.top(act) instanceof HousesListFragment && hasRow(act, R.id.fr_houses_list_list_view, "house 5;"));
        assertTrue(pick(act, R.id.fr_houses_list_list_view, "house 5;"));
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment);
        assertTrue(Start.texts(act).toString(), Start.texts(act).toString().contains("Panfilova street 5"));
    }

    /** J8: the phone turns on a settlement's streets; Android builds the screen again from its saved state. */
    @Test
    public void j8TheStreetsOfASettlementOutliveATurnOfThePhone() throws Exception {
        openStreetsOfZelenograd();
        Start.controller.recreate();
    }

    /** Logs in, finds the settlement Zelenograd from the pick-up field and waits for its streets; returns the app. */
    private static Act openStreetsOfZelenograd() throws Exception {
        Act act = logIn();
        click(act, R.id.fr_create_order_from_address_area);
        Start.waitFor(() -> Start.top(act) instanceof FindAddressOnMapFragment);
        ((EditText) Start.top(act).getView().findViewById(R.id.fr_parent_find_address_search_text)).setText("Zeleno");
        Start.waitFor(() -> hasRow(act, R.id.fr_child_address_list_view, "Zelenograd"));
        assertTrue(pick(act, R.id.fr_child_address_list_view, "Zelenograd"));
        Start.waitFor(() -> Start.top(act) instanceof SettlementStreetsFragment && hasRow(act, R.id.fr_settlements_streets_list_list_view, "Panfilova street"));
        return act;
    }

    /** Places the order from the order screen and waits for its status screen; returns the order's id. */
    static long placeOrder(Act act) throws Exception {
        pickAddresses(act);
        int before = Start.servers.socket.orderIds().size();
        click(act, R.id.fr_create_order_create_it);
        Start.waitFor(() -> Start.top(act) instanceof OrderStatusParentFragment);
        assertEquals(before + 1, Start.servers.socket.orderIds().size());
        return Start.servers.socket.orderIds().get(before);
    }

    /** The car numbers the nearest-cars list shows. */
    static List<String> carsInList(Act act) {
        List<String> numbers = new ArrayList<>();
        View v = Start.top(act).getView();
        ListView list = v == null ? null : v.findViewById(R.id.fr_child_nearest_cars_list);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            numbers.add(((MapCarInfo) list.getAdapter().getItem(i)).getCarNumber());
        }
        return numbers;
    }

    /** J10, J12: searching, the passenger waits on and sees the nearest free cars; a car goes, is here, "I'm coming", call the driver. */
    @Test
    public void j10PlaceTheOrderAndFollowItAsTheCarComes() throws Exception {
        Act act = logIn();
        long id = placeOrder(act);
        assertEquals("Lenina street 12", Start.servers.socket.order(id).getAsJsonObject("af").get("t").getAsString());
        // searching: the stand-in's order has no search time (tt) left, so the screen offers to continue waiting
        assertTrue(Start.top(act).getClass().getSimpleName(), Start.top(act) instanceof ContinueWaitForCarFragment);
        click(act, R.id.fr_continue_wait_for_car_wait);
        // the search got more time: the list of the nearest free cars shows the stand-in's cars
        Start.waitFor(() -> Start.top(act) instanceof NearestCarsListFragment && !carsInList(act).isEmpty());
        String idle = Start.servers.socket.lastReceived("psgr-set-order-idle-time");
        assertTrue(idle, idle.contains("\"order-id\":" + id));
        assertTrue(Start.top(act).getClass().getSimpleName(), Start.top(act) instanceof NearestCarsListFragment);
        List<String> free = new ArrayList<>();
        Start.servers.socket.cars().forEach(c -> { if (c.get("id_status").getAsInt() == 3) free.add(c.get("car_number").getAsString()); });
        assertTrue(carsInList(act) + " of " + free, carsInList(act).size() == free.size() && free.containsAll(carsInList(act))); // each once

        Start.servers.socket.advance(id); // a car goes
        Start.waitFor(() -> Start.top(act) instanceof CarIsGoingFragment);
        assertTrue(Start.top(act).getClass().getSimpleName(), Start.top(act) instanceof CarIsGoingFragment);
        Start.servers.socket.advance(id); // here
        Start.waitFor(() -> Start.top(act) instanceof CarIsHereFragment);
        assertTrue(Start.top(act).getClass().getSimpleName(), Start.top(act) instanceof CarIsHereFragment);
        click(act, R.id.fr_child_car_is_here_comming_button); // "I'm coming": the car waits
        Start.waitFor(() -> Start.top(act) instanceof CarIsWaitingFragment && Start.servers.socket.status(id) == 7);
        assertTrue(Start.top(act).getClass().getSimpleName(), Start.top(act) instanceof CarIsWaitingFragment);
        assertEquals(7, Start.servers.socket.status(id));

        click(act, R.id.fr_child_car_is_waiting_call_driver);
        android.content.Intent dial = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals("tel:" + Start.servers.socket.order(id).get("driver-phone").getAsString(), String.valueOf(dial.getData()));
    }

    /** J11: a reset-for-sale offer (status 15) shows its screen; the passenger resets the order for sale, then cancels it. */
    @Test
    public void j11ResetForSaleThenTheUserCancelsTheOrder() throws Exception {
        Act act = logIn();
        long id = placeOrder(act);
        Start.servers.socket.setStatus(id, 15);
        Start.waitFor(() -> Start.top(act) instanceof ResetForSaleFragment);
        assertTrue(Start.top(act).getClass().getSimpleName(), Start.top(act) instanceof ResetForSaleFragment);
        assertEquals(act.getString(R.string.order_status_order_is_canceled), shown(act, R.id.fr_parent_order_status_status_text));
        assertEquals(View.INVISIBLE, Start.top(act).getView().findViewById(R.id.fr_parent_order_status_cancel_order).getVisibility());
        click(act, R.id.fr_child_reset_for_sale_reset);
        Start.waitFor(() -> Start.top(act) instanceof ContinueWaitForCarFragment);
        assertEquals(1, Start.servers.socket.status(id)); // searching again

        click(act, R.id.fr_parent_order_status_cancel_order);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.order_status_want_to_cancel_order), Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment);
        assertTrue(Start.top(act).getClass().getSimpleName(), Start.top(act) instanceof CreateOrderFragment);
        assertEquals(stubs.SocketStandIn.CANCELED, Start.servers.socket.status(id));
    }

    @Test
    public void j11AnOrderTheServerDeletesLeavesTheScreen() throws Exception {
        Act act = logIn();
        long id = placeOrder(act);
        Start.servers.socket.setStatus(id, stubs.SocketStandIn.CANCELED);
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment);
        assertTrue(Start.top(act).getClass().getSimpleName(), Start.top(act) instanceof CreateOrderFragment);
    }

    static long logins() {
        synchronized (Start.servers.socket.received) {
            return Start.servers.socket.received.stream().filter(c -> c.contains("\"psgr-init\"") || c.contains("\"psgr-login\"")).count();
        }
    }

    /** J22: the code shows no error screen when the socket drops; with an order pending it logs in again on its own. */
    @Test
    public void j22TheConnectionDropsAndTheAppReconnectsToTheOrderOnItsOwn() throws Exception {
        Act act = logIn();
        long id = placeOrder(act);
        long before = logins();
        Start.servers.socket.dropConnections(); // the app logs in again on its own: one login more
        Start.waitFor(() -> App.instance.networkManager.isConnected() && logins() > before);
        assertTrue(App.instance.networkManager.isConnected());
        assertFalse(Start.top(act) instanceof ConnectionErrorFragment);
        Start.waitFor(() -> Start.top(act) instanceof ContinueWaitForCarFragment);
        assertTrue(Start.top(act).getClass().getSimpleName(), Start.top(act) instanceof ContinueWaitForCarFragment);
        assertEquals(1, Start.servers.socket.status(id)); // the order is still searching on the server
    }

    static String shown(Act act, int id) {
        View v = Start.top(act).getView().findViewById(id);
        return v == null ? null : ((android.widget.TextView) v).getText().toString();
    }

    /** The car numbers the cars-on-map screen draws as car overlays. */
    static List<String> carsOnMap(Act act) throws Exception {
        List<String> numbers = new ArrayList<>();
        if (!(Start.top(act) instanceof CreateOrderCarsOnMapFragment)) return numbers;
        java.lang.reflect.Field items = CreateOrderCarsOnMapFragment.class.getDeclaredField("mapItems");
        items.setAccessible(true);
        java.lang.reflect.Field list = OverlayManager.class.getDeclaredField("overlays");
        list.setAccessible(true);
        for (Object o : new ArrayList<>((List<?>) list.get(items.get(Start.top(act))))) {
            if (o instanceof CarOverlay) numbers.add(((CarOverlay) o).getCar().getCarNumber());
        }
        return numbers;
    }

    /** J12: the order screen counts the stand-in's cars; its free-cars area opens the map with a car overlay per free car. */
    @Test
    public void j12NearestCarsAreCountedAndShownOnTheMap() throws Exception {
        Act act = logIn();
        Start.waitFor(() -> "4".equals(shown(act, R.id.fr_create_order_cars_online)));
        assertEquals("4", shown(act, R.id.fr_create_order_cars_online));
        assertEquals("4", shown(act, R.id.fr_create_order_cars_free));
        click(act, R.id.fr_create_order_free_cars_area);
        Start.waitFor(() -> {
            try { return carsOnMap(act).size() == 4; } catch (Exception e) { throw new RuntimeException(e); }
        });
        assertEquals(4, carsOnMap(act).size());
        assertTrue(carsOnMap(act).toString(), carsOnMap(act).contains("A123BC"));
    }

    static long calcs() {
        synchronized (Start.servers.socket.received) {
            return Start.servers.socket.received.stream().filter(c -> c.contains("psgr-calc-cost")).count();
        }
    }

    /** The visible cost plate's cost view (each of its areas has one). */
    static android.widget.TextView costView(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == R.id.in_cost_plate_cost_value) return (android.widget.TextView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.TextView found = costView(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** J9: the options screen sets a pre-order time on the wheels; back on the order the cost is asked again and opens its details. */
    @Test
    public void j9PreorderTimeOnTheWheelsAndCostDetails() throws Exception {
        Act act = logIn();
        pickAddresses(act);
        Start.waitFor(() -> costView(Start.top(act).getView()) != null);
        assertEquals("~ 100 rub", costView(Start.top(act).getView()).getText().toString()); // boarding, within the prepaid 2 km (an estimate)
        assertTrue(Start.servers.socket.lastReceived("psgr-calc-cost").contains("\"a-bld\":\"12\"")); // the house, beside the street
        long before = calcs();

        click(act, R.id.fr_create_order_additional_params_area);
        Start.waitFor(() -> Start.top(act) instanceof OrderParamsFragment);
        click(act, R.id.fr_order_params_preorder_area);
        Start.waitFor(() -> Start.top(act) instanceof PreorderTimeFragment);
        ((WheelView) Start.top(act).getView().findViewById(R.id.fr_preoprder_day_wheel)).setCurrentItem(2); // now, today, tomorrow
        ((WheelView) Start.top(act).getView().findViewById(R.id.fr_preoprder_hours_wheel)).setCurrentItem(12);
        click(act, R.id.fr_preoprder_ok_button);
        Start.waitFor(() -> Start.top(act) instanceof OrderParamsFragment);
        assertTrue(App.instance.config.getTakeOrder().getOrderTime() > System.currentTimeMillis());
        act.onBackPressed();
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment && calcs() > before && costView(Start.top(act).getView()) != null);
        assertTrue(calcs() > before);
        assertFalse(shown(act, R.id.fr_create_order_preorder_time_to).isEmpty());

        costView(Start.top(act).getView()).performClick();
        Start.waitFor(() -> Start.top(act) instanceof CostDetailsFragment);
        assertTrue(Start.top(act).getClass().getSimpleName(), Start.top(act) instanceof CostDetailsFragment);
        List<String> details = Start.texts(act);
        assertTrue(details.toString(), details.contains("Lenina street 12"));
        assertEquals("Lenina street 12", ((TextView) Start.top(act).getView().findViewById(R.id.tvFrom)).getText().toString());
        act.onBackPressed(); // back on the order
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment);
        assertTrue(Start.top(act).getClass().getSimpleName(), Start.top(act) instanceof CreateOrderFragment);
    }

    /** The child of the group whose name view (tvName) shows the text. */
    static View rowNamed(Act act, int groupId, String name) {
        android.view.ViewGroup group = Start.top(act).getView().findViewById(groupId);
        for (int i = 0; i < group.getChildCount(); i++) {
            android.widget.TextView n = group.getChildAt(i).findViewById(R.id.tvName);
            if (n != null && name.equals(n.getText().toString())) return group.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** J9: on the options screen the passenger picks the Comfort tariff and a child seat; back on the order the cost is asked again and shows their price. */
    @Test
    public void j9ChangingTheTariffAndAServiceRecalculatesTheCost() throws Exception {
        Act act = logIn();
        pickAddresses(act);
        Start.waitFor(() -> costView(Start.top(act).getView()) != null);
        assertEquals("~ 100 rub", costView(Start.top(act).getView()).getText().toString()); // Economy: boarding within the prepaid 2 km

        click(act, R.id.fr_create_order_additional_params_area);
        Start.waitFor(() -> Start.top(act) instanceof OrderParamsFragment);
        assertEquals("Economy", shown(act, R.id.tvTariffName));
        click(act, R.id.llTariffButton);
        rowNamed(act, R.id.llServLevelSelector, "Comfort").performClick();
        assertEquals("Comfort", shown(act, R.id.tvTariffName));
        rowNamed(act, R.id.llTariffDescription, "CHILD SEAT").performClick();
        long before = calcs();
        act.onBackPressed();
        Start.waitFor(() -> Start.top(act) instanceof CreateOrderFragment && calcs() > before && costView(Start.top(act).getView()) != null
                && !"~ 100 rub".equals(costView(Start.top(act).getView()).getText().toString()));
        assertEquals("~ 200 rub", costView(Start.top(act).getView()).getText().toString()); // 150 boarding + 50 child seat
        String calc = Start.servers.socket.lastReceived("psgr-calc-cost");
        assertTrue(calc, calc.contains("\"id-of-sl\":2") && calc.contains("SERVICE_CHILD_SEAT"));
    }
}
