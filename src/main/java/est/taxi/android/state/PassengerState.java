/*
 * Keeps the passenger's session state in memory: cached server data such as locale, session
 * parameters, city and car info and cost results; lookups for service levels, contractors,
 * profiles, addresses and active orders; the order being composed; order history and referral
 * data. Many collections are read through copies made while holding that collection's own lock, so
 * callers can iterate without it. activate marks the session active, checks the referral menu item
 * and starts a three-minute referral poll; reset puts the fields it lists back to fresh defaults,
 * stops the poll and unchecks that item.
 */
package est.taxi.android.state;

import android.app.Activity;
import android.content.Context;

import app.auth.Responses.Country;
import est.taxi.android.Act;
import est.taxi.android.App;
import est.taxi.android.json.DrvCurrency;
import est.taxi.android.json.HistorycalOrder;
import est.taxi.android.json.LocalApiPsgrAddr;
import est.taxi.android.json.MapCarInfo;
import est.taxi.android.json.OrderRoute;
import est.taxi.android.json.PassengerProfile;
import est.taxi.android.json.PersonReferrals;
import est.taxi.android.json.PsgrAccount;
import est.taxi.android.json.PsgrAddr;
import est.taxi.android.json.PsgrAddrContainer;
import est.taxi.android.json.PsgrBonusInfo;
import est.taxi.android.json.PsgrCalcCostResult;
import est.taxi.android.json.PsgrContractor;
import est.taxi.android.json.PsgrHouses;
import est.taxi.android.json.PsgrLocale;
import est.taxi.android.json.PsgrRefCarClass;
import est.taxi.android.json.PsgrServiceLevel;
import est.taxi.android.json.PsgrSessionParam;
import est.taxi.android.json.PsgrUnreadRefcodeUsage;
import est.taxi.android.json.PsgrZeroConfig;
import est.taxi.android.json.Referral;
import est.taxi.android.json.TaxiServiceCarsInfo;
import est.taxi.android.json.responses.CityServicesInfo;
import est.taxi.android.json.responses.EstCityListResponse;
import est.taxi.android.json.responses.EstCountryListResponse;
import est.taxi.android.json.responses.GeocoderInfo;
import est.taxi.android.json.responses.HistoryResponse;
import est.taxi.android.json.responses.MapCityInfo;
import est.taxi.android.network.RequestSender;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.network.socket_requests.PsgrTakeOrder;
import est.taxi.android.ui.SlidingMenuManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class PassengerState {

    /**
     * Finished-order history; the history methods here only forward to it.
     */
    public final HistoryCache history = new HistoryCache();
    /**
     * Insertion-ordered, so getServiceLevels copies and getActiveServiceLevelId scan levels in the
     * order they were added.
     */
    private final LinkedHashMap<Long, PsgrServiceLevel> serviceLevels = new LinkedHashMap<Long, PsgrServiceLevel>();

    public MapCityInfo cityInfo = new MapCityInfo((String) null);
    public PsgrLocale locale = new PsgrLocale(null);
    public PsgrBonusInfo bonusInfo = new PsgrBonusInfo(null);
    public PsgrZeroConfig zeroConfig = new PsgrZeroConfig(null);
    public PsgrRefCarClass refCarClass = new PsgrRefCarClass(null);
    public PsgrSessionParam sessionParam = new PsgrSessionParam(null);
    /**
     * Both stay null until setReferrals runs and go back to null on clearReferrals, so readers
     * must handle null.
     */
    public ArrayList<Referral> activeReferrals = null;
    public ArrayList<Referral> pendingReferrals = null;
    public ArrayList<DrvCurrency> currencies = new ArrayList<DrvCurrency>();
    private Country country;
    HashMap<Long, PsgrContractor> contractors = new HashMap<Long, PsgrContractor>();
    HashMap<Integer, ArrayList<PsgrAddr>> addressesByKey = new HashMap<Integer, ArrayList<PsgrAddr>>();
    ArrayList<LocalApiPsgrAddr> localAddresses = new ArrayList<LocalApiPsgrAddr>();
    /**
     * Active orders by id; each method that reads or changes it locks on this map.
     */
    HashMap<Long, PsgrOrder> ordersById = new HashMap<Long, PsgrOrder>();
    ArrayList<PsgrAddr> recentAddresses = new ArrayList<PsgrAddr>();
    boolean active = false;
    EstCityListResponse cityList = new EstCityListResponse(null);
    EstCountryListResponse countryList = new EstCountryListResponse(null);
    CityServicesInfo cityServices = new CityServicesInfo(null);
    HashMap<Long, PassengerProfile> passengerProfiles = new HashMap<Long, PassengerProfile>();
    PsgrAddrContainer addrContainer = new PsgrAddrContainer();
    private PsgrTakeOrder takeOrder;

    private OrderRoute orderRoute = new OrderRoute();
    private PsgrCalcCostResult calcCostResult = new PsgrCalcCostResult();
    private PsgrHouses houses = new PsgrHouses();
    private TaxiServiceCarsInfo taxiCarsInfo = new TaxiServiceCarsInfo(null);
    private HashMap<String, MapCarInfo> carInfos = new HashMap<String, MapCarInfo>();
    private GeocoderInfo geocoderInfo = new GeocoderInfo(null);
    private ReferralStats referralStats = new ReferralStats();

    public ArrayList<PsgrUnreadRefcodeUsage> unreadUsages = new ArrayList<PsgrUnreadRefcodeUsage>();
    private int locationUpdateMode = 0;

    /**
     * Replaced by startPolling on every call, because a cancelled Timer can't schedule again.
     */
    protected Timer timer;
    protected ReconnectTask pollTask;

    /**
     * Fields not reset here, such as recentAddresses, localAddresses, currencies, country,
     * cityInfo, the city and country lists and addrContainer, keep their values across a reset;
     * zeroConfig gets a fresh instance, so later applyZeroConfig calls merge into an empty config.
     */
    public void reset() {
        history.clear();
        resetCalcCostResult();
        resetOrderRoute();
        resetHouses();
        resetSessionParam();
        resetRefCarClass();
        resetTaxiCarsInfo();
        resetLocale();
        carInfos.clear();
        resetBonusInfo();
        resetZeroConfig();
        resetGeocoderInfo();
        resetContractors();
        resetPassengerProfiles();
        resetAddressesByKey();
        resetOrders();
        active = false;
        takeOrder = null;
        clearServiceLevels();
        resetReferralStats();
        clearReferrals();
        stopPolling();
        updateReferralMenu(false);
        unreadUsages = new ArrayList<PsgrUnreadRefcodeUsage>();
    }

    public Country getCountry() {
        if (country == null) {
            // Lazily creates a fixed default Country when none is set, so callers never get null;
            // setCountry(null) brings that default back on the next call.
            country = new Country(643L, "ru", "+7");
        }
        return country;
    }

    public void setCountry(Country country) {
        if (this.country != country) {
            this.country = country;
        }
    }

    public ArrayList<PsgrAccount> getAccounts() {
        ArrayList<PsgrAccount> result = new ArrayList<PsgrAccount>();
        // A null sessionParam yields an empty list.
        ArrayList<PsgrAccount> balances = sessionParam != null ? sessionParam.getBalanceUpdates() : new ArrayList<PsgrAccount>();
        for (PsgrAccount acc : balances) {
            if (acc.getCurrent() == 1) {
                // The account flagged current goes to the front and the others keep their order:
                // [A, B(current), C] becomes [B, A, C]; with several flagged, the last one ends up
                // first.
                result.add(0, acc);
            } else {
                result.add(acc);
            }
        }
        return result;
    }

    public boolean hasAccounts() {
        return !getAccounts().isEmpty();
    }

    public ArrayList<DrvCurrency> getCurrencies() {
        return currencies;
    }

    public void setCurrencies(ArrayList<DrvCurrency> currencies) {
        this.currencies = currencies;
    }

    /**
     * Picks the currency whose code matches the selected account's currency code, the last match
     * winning. Without a match it falls back to the only currency when exactly one is known, and
     * otherwise returns a new default DrvCurrency, so the result is never null.
     */
    public DrvCurrency getSelectedCurrency() {
        DrvCurrency result = null;
        if (currencies != null && currencies.size() > 0) {
            PsgrAccount selectedAccount = getSelectedAccount();
            if (selectedAccount != null) {
                for (DrvCurrency curr : currencies) {
                    if (selectedAccount.getCurrencyCode().equals(curr.getCurrency())) {
                        result = curr;
                    }
                }
            }
        }
        if (result == null && currencies != null && currencies.size() == 1) {
            result = currencies.get(0);
        }
        return result != null ? result : new DrvCurrency();
    }

    /**
     * Returns the last balance entry flagged current, or null when none is flagged or there are no
     * session parameters.
     */
    public PsgrAccount getSelectedAccount() {
        PsgrAccount result = null;
        if (sessionParam != null && sessionParam.getBalanceUpdates() != null && sessionParam.getBalanceUpdates().size() > 0) {
            for (PsgrAccount acc : sessionParam.getBalanceUpdates()) {
                if (acc.getCurrent() == 1) {
                    result = acc;
                }
            }
        }
        return result;
    }

    public void startPolling() {
        // Cancels any previous timer first so repeated calls never leave two polls running.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        pollTask = new ReconnectTask();
        // 3 * 60 * 1000 = 180000 ms: the first referral request fires three minutes after the
        // call, then every three minutes.
        long delay = 3 * 60 * 1000;
        timer.schedule(pollTask, delay, delay);
    }

    public void stopPolling() {
        if (timer != null) {
            timer.cancel();
            // purge drops the cancelled task from the queue; the field keeps the cancelled timer
            // until startPolling replaces it.
            timer.purge();
        }
    }

    /**
     * Runs on the Timer's background thread and requests referrals only when the app config exists
     * and reports a connection; otherwise that tick is skipped and the next comes three minutes
     * later.
     */
    private class ReconnectTask extends TimerTask {

        public void run() {
            if (App.instance.config != null && App.instance.config.isConnected()) {
                RequestSender.sendGetReferrals(App.instance.getBaseContext());
            }
        }
    }

    /**
     * Rebuilds both lists from scratch on each call; a null argument leaves the previous lists
     * untouched.
     */
    public void setReferrals(PersonReferrals referrals) {
        if (referrals == null) {
            return;
        }

        final ArrayList<Referral> activeClients = referrals.getClients();
        final ArrayList<Referral> activeDrivers = referrals.getDrivers();

        activeReferrals = new ArrayList<Referral>();
        pendingReferrals = new ArrayList<Referral>();

        for (Referral referral : activeClients) {
            // Clients with a level above 0 become active referrals; drivers with a level above 0
            // go to pendingReferrals.
            if (referral.getLevel() > 0) {
                activeReferrals.add(referral);
            }
        }

        for (Referral referral : activeDrivers) {
            if (referral.getLevel() > 0) {
                pendingReferrals.add(referral);
            }
        }

        if (activeReferrals != null) {
            String activeCount = "" + activeReferrals.size();
        }

        if (pendingReferrals != null) {
            String pendingCount = "" + pendingReferrals.size();
        }
    }

    /**
     * Sets both referral lists back to null; the runnable is posted only when an activity is
     * current.
     */
    public void clearReferrals() {
        activeReferrals = null;
        pendingReferrals = null;
        Activity activity = App.instance.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
    }

    // 0: the pick-up address follows every location update, not only the significant ones
    public int getLocationUpdateMode() {
        return locationUpdateMode;
    }

    public boolean isConnected() {
        return App.instance.networkManager.isConnected();
    }

    /**
     * Starts a session: marks it active, checks the referral menu item and starts polling, the
     * reverse of what reset does.
     */
    public void activate() {
        active = true;
        updateReferralMenu(true);
        startPolling();
    }

    /**
     * The change is posted with runOnUiThread so the menu is touched on the UI thread whichever
     * thread calls activate or reset; nothing happens without a current activity or side menu.
     */
    private void updateReferralMenu(final boolean checked) {
        final Act act = App.instance.getCurrentActivity();
        if (act != null) {
            final SlidingMenuManager menu = App.instance.getCurrentActivity().getSideMenu();
            if (menu != null) {
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        menu.setItemChecked(SlidingMenuManager.SlidingMenuItem.REFERRAL, checked);
                    }
                });
            }
        }
    }

    public void addServiceLevel(PsgrServiceLevel serviceLevel) {
        // Keyed by id, so adding a level with an existing id replaces it in place.
        serviceLevels.put(serviceLevel.getId(), serviceLevel);
    }

    public HashMap<Long, PsgrServiceLevel> getServiceLevels() {
        synchronized (serviceLevels) {
            // Returns a copy, so the caller can iterate or modify it without holding the lock or
            // affecting this state.
            return new LinkedHashMap<Long, PsgrServiceLevel>(serviceLevels);
        }
    }

    public long getActiveServiceLevelId() {
        synchronized (serviceLevels) {
            // Returns the id of the first level flagged default in insertion order, or 0 when none
            // is.
            for (Long id : serviceLevels.keySet()) {
                PsgrServiceLevel level = serviceLevels.get(id);
                if (level.isDefault()) {
                    return id;
                }
            }
        }
        return 0;
    }

    public void clearServiceLevels() {
        synchronized (serviceLevels) {
            serviceLevels.clear();
        }
    }

    public void addHistory(HistoryResponse r) {
        history.addHistory(r);
    }

    public ArrayList<HistorycalOrder> getHistory() {
        return history.getSortedOrders();
    }

    public void setOrderRoute(OrderRoute orderRoute) {
        this.orderRoute = orderRoute;
    }

    public OrderRoute getOrderRoute() {
        return orderRoute;
    }

    public void resetOrderRoute() {
        orderRoute = new OrderRoute();
    }

    public void setCalcCostResult(PsgrCalcCostResult calcCostResult) {
        this.calcCostResult = calcCostResult;
    }

    public PsgrCalcCostResult getCalcCostResult() {
        return calcCostResult;
    }

    /**
     * Only under the tariff20 session flag from App's config: resolves the service level of the
     * order being composed, creating that order if needed, and looks it up in App config's service
     * levels, not this object's; true when the level is found and its cost calc mode isn't 1.
     */
    public boolean isSpecialLevelSelected() {
        if (App.instance.config.getSessionParam().isTariff20()) {
            PsgrTakeOrder order = getTakeOrder();
            long service = order.resolveServiceLevel();
            PsgrServiceLevel level = App.instance.config.getServiceLevels().get(service);
            return level != null && level.getCostCalcMode() != 1;
        }
        return false;
    }

    public void resetCalcCostResult() {
        calcCostResult = new PsgrCalcCostResult();
    }

    public void setHouses(PsgrHouses houses) {
        this.houses = houses;
    }

    public PsgrHouses getHouses() {
        return houses;
    }

    public void resetHouses() {
        houses = new PsgrHouses();
    }

    public void setSessionParam(PsgrSessionParam param) {
        sessionParam = param;
    }

    public PsgrSessionParam getSessionParam() {
        return sessionParam;
    }

    public void resetSessionParam() {
        sessionParam = new PsgrSessionParam(null);
    }

    public void setRefCarClass(PsgrRefCarClass refCarClass) {
        this.refCarClass = refCarClass;
    }

    public PsgrRefCarClass getRefCarClass() {
        return refCarClass;
    }

    public void resetRefCarClass() {
        refCarClass = new PsgrRefCarClass(null);
    }

    public void setTaxiCarsInfo(TaxiServiceCarsInfo taxiCarsInfo) {
        this.taxiCarsInfo = taxiCarsInfo;
    }

    public TaxiServiceCarsInfo getTaxiCarsInfo() {
        return taxiCarsInfo;
    }

    public void resetTaxiCarsInfo() {
        taxiCarsInfo = new TaxiServiceCarsInfo(null);
    }

    public void setCityInfo(MapCityInfo cityInfo) {
        this.cityInfo = cityInfo;
    }

    public MapCityInfo getCityInfo() {
        return cityInfo;
    }

    public void addCarInfos(List<MapCarInfo> carInfos) {
        for (MapCarInfo info : carInfos) {
            // Keyed by car number; a later info with the same number overwrites the earlier one.
            this.carInfos.put(info.getCarNumber(), info);
        }
    }

    public MapCarInfo getCarInfo(String carNumber) {
        MapCarInfo info = carInfos.get(carNumber);
        if (info == null) {
            // Unknown numbers get a fresh MapCarInfo built from null instead of null, so callers
            // need no null check.
            return new MapCarInfo((String) null);
        }
        return info;
    }

    public void setLocale(PsgrLocale locale) {
        this.locale = locale;
    }

    public PsgrLocale getLocale() {
        return locale;
    }

    public void resetLocale() {
        locale = new PsgrLocale(null);
    }

    public void setBonusInfo(PsgrBonusInfo bonusInfo) {
        this.bonusInfo = bonusInfo;
    }

    public void resetBonusInfo() {
        bonusInfo = new PsgrBonusInfo(null);
    }

    public void applyZeroConfig(PsgrZeroConfig config) {
        // Merges into the current config instead of replacing it; only resetZeroConfig starts
        // again from empty.
        zeroConfig.mergeFrom(config);
    }

    public PsgrZeroConfig getZeroConfig() {
        return zeroConfig;
    }

    public void resetZeroConfig() {
        zeroConfig = new PsgrZeroConfig(null);
    }

    /**
     * Lazily builds the order being composed; it stays until clearTakeOrder or reset sets it to
     * null, after which the next call builds a fresh one.
     */
    public PsgrTakeOrder getTakeOrder() {
        if (takeOrder == null) {
            createTakeOrder();
        }
        return takeOrder;
    }

    public void createTakeOrder() {
        takeOrder = new PsgrTakeOrder();
        // A saved deep-link order takes priority: its from and to addresses and its service level
        // are copied when present, and the level is looked up in this object's service levels, so
        // it is set only if those were already added.
        if (App.instance.getDeepLinkOrder().hasSavedOrder()) {
            PsgrAddr fromAddress = App.instance.getDeepLinkOrder().getFromAddress();
            PsgrAddr toAddress = App.instance.getDeepLinkOrder().getToAddress();
            if (fromAddress != null) {
                takeOrder.setFromAddress(fromAddress, true);
            }
            if (toAddress != null) {
                takeOrder.setToAddress(toAddress, 0);
            }
            PsgrServiceLevel level = serviceLevels.get(App.instance.getDeepLinkOrder().getServiceLevelId());
            if (level != null) {
                takeOrder.setServiceLevel(level);
            }
            System.out.println("fsdfsdfsdf");
        } else {
            final ArrayList<PsgrContractor> contractors = getContractors();
            // With no contractors, or under the tariff20 flag, the new order keeps its defaults.
            if (contractors == null || contractors.size() <= 0 || getSessionParam().isTariff20()) {
                return;
            }
            // The list comes from HashMap values, so this is whichever contractor that map yields
            // first, not necessarily the first one added.
            final PsgrContractor contractModel = contractors.get(0);
            takeOrder.setContractId(contractors.get(0).getId());
            PsgrRefCarClass carClass = getRefCarClass();
            // Car class mask 4 is set only when the reference car class is non-empty with mask 4
            // and the contractor's default class is also 4; otherwise the order keeps its default
            // mask.
            if (!carClass.isEmpty() && carClass.getMask() == 4L && contractModel.getCarClassDefault() == 4L) {
                takeOrder.setCarClassMask(4L);

            }
        }
    }

    public void clearTakeOrder() {
        takeOrder = null;
    }

    public void setGeocoderInfo(GeocoderInfo info) {
        geocoderInfo = info;
    }

    public void resetGeocoderInfo() {
        geocoderInfo = new GeocoderInfo(null);
    }

    public void setCityList(EstCityListResponse cityList, long timeHash) {
        this.cityList = cityList;
    }

    public void setCountryList(EstCountryListResponse countryList) {
        this.countryList = countryList;
    }

    public void setCityServices(CityServicesInfo cityServices, long serviceHash) {
        this.cityServices = cityServices;
    }

    public void addContractor(PsgrContractor contractor) {
        synchronized (contractors) {
            contractors.put(contractor.getId(), contractor);
        }
    }

    public ArrayList<PsgrContractor> getContractors() {
        ArrayList<PsgrContractor> result = new ArrayList<PsgrContractor>();
        synchronized (contractors) {
            result.addAll(contractors.values());
        }
        return result;
    }

    public void resetContractors() {
        // Replaced with a new map rather than cleared; getContractors copies from whichever map
        // the field holds at that moment.
        contractors = new HashMap<Long, PsgrContractor>();
    }

    public void addPassengerProfile(final PassengerProfile profile) {
        synchronized (passengerProfiles) {
            passengerProfiles.put(profile.getTaxiId(), profile);
        }
    }

    public ArrayList<PassengerProfile> getPassengerProfiles(long checksum) {
        ArrayList<PassengerProfile> result = new ArrayList<PassengerProfile>();
        synchronized (passengerProfiles) {
            result.addAll(passengerProfiles.values());
        }
        return result;
    }

    public void resetPassengerProfiles() {
        passengerProfiles = new HashMap<Long, PassengerProfile>();
    }

    public void addAddressByKey(PsgrAddr addr) {
        synchronized (addressesByKey) {
            // Groups addresses into lists by their type, creating a list on first use; duplicates
            // are kept.
            ArrayList<PsgrAddr> list = addressesByKey.get(addr.getType());
            if (list == null) {
                list = new ArrayList<PsgrAddr>();
                addressesByKey.put(addr.getType(), list);
            }
            list.add(addr);
        }
    }

    public ArrayList<PsgrAddr> getAddressesByKey(int key) {
        synchronized (addressesByKey) {
            ArrayList<PsgrAddr> addrs = addressesByKey.get(key);
            // Returns a copy, empty when nothing has that type.
            ArrayList<PsgrAddr> result = new ArrayList<PsgrAddr>();
            if (addrs != null) {
                result.addAll(addrs);
            }
            return result;
        }
    }

    public void resetAddressesByKey() {
        addressesByKey = new HashMap<Integer, ArrayList<PsgrAddr>>();
    }

    /**
     * Appends in call order, duplicates included; reset leaves this list alone and only
     * clearRecentAddresses empties it.
     */
    public void addRecentAddress(PsgrAddr addr) {
        synchronized (recentAddresses) {
            recentAddresses.add(addr);
        }
    }

    public ArrayList<PsgrAddr> getRecentAddresses() {
        synchronized (recentAddresses) {
            ArrayList<PsgrAddr> result = new ArrayList<PsgrAddr>();
            result.addAll(recentAddresses);
            return result;
        }
    }

    public void clearRecentAddresses() {
        synchronized (recentAddresses) {
            recentAddresses.clear();
        }
    }

    public void addLocalAddress(LocalApiPsgrAddr addr) {
        synchronized (localAddresses) {
            localAddresses.add(addr);
        }
    }

    public int getLocalAddressCount() {
        return localAddresses.size();
    }

    public void resetLocalAddresses() {
        localAddresses = new ArrayList<LocalApiPsgrAddr>();
    }

    public ArrayList<PsgrAddr> getLocalAddresses(long cityId) {
        synchronized (localAddresses) {
            ArrayList<PsgrAddr> result = new ArrayList<PsgrAddr>();
            // Returns only addresses whose city id matches, each converted to a PsgrAddr; the
            // stored entries are unchanged.
            for (LocalApiPsgrAddr addr : localAddresses) {
                if (addr.getCityId() == cityId) {
                    result.add(addr.toPsgrAddr());
                }
            }
            return result;
        }
    }

    public void setAddrContainer(PsgrAddrContainer addrContainer) {
        this.addrContainer = addrContainer;
    }

    public PsgrAddrContainer getAddrContainer() {
        return addrContainer;
    }

    public void putOrder(PsgrOrder order) {
        synchronized (ordersById) {
            ordersById.put(order.getId(), order);
        }
    }

    public void replaceOrders(ArrayList<PsgrOrder> list) {
        // Replaces the whole set under one lock, so readers that lock on the map see the old or
        // the new orders, never a mix; null entries are skipped.
        synchronized (ordersById) {
            ordersById.clear();
            for (PsgrOrder order : list) {
                if (order != null) {
                    ordersById.put(order.getId(), order);
                }
            }
        }
    }

    public ArrayList<PsgrOrder> getOrders() {
        synchronized (ordersById) {
            ArrayList<PsgrOrder> result = new ArrayList<PsgrOrder>();
            result.addAll(ordersById.values());
            return result;
        }
    }

    public void removeOrder(long id, int reason) {
        synchronized (ordersById) {
            ordersById.remove(id);
        }
    }

    public PsgrOrder getOrder(long id) {
        synchronized (ordersById) {
            // Returns null when no order has that id.
            PsgrOrder order = ordersById.get(id);
            return order;
        }
    }

    public void resetOrders() {
        ordersById = new HashMap<Long, PsgrOrder>();
    }

    public void loadReferralStats(JSONArray items) {
        // Entries merge into the existing stats object, so repeated loads accumulate until
        // resetReferralStats replaces it.
        referralStats.parseEntries(items);
    }

    void resetReferralStats() {
        referralStats = new ReferralStats();
    }

    public void addUnreadUsage(PsgrUnreadRefcodeUsage unreadUsage) {
        // Appends with duplicates kept; only reset swaps in a new empty list.
        unreadUsages.add(unreadUsage);
    }

    public boolean isReconnectionActivated() {
        // Reads the flag from the app's private preferences file and treats a missing value as
        // false.
        return App.instance.getSharedPreferences("AndDr", Context.MODE_PRIVATE).getBoolean("reconnectionActivated", false);
    }
}
