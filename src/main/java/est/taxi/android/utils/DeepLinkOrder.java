/*
 * Keeps the data of an order link until the order screen uses it. handleDeepLink records the link
 * and its service level, then asks RequestSender to find addresses for the pick-up and drop-off
 * coordinates. The found addresses are stored through setPickupAddress and setDestinationAddress
 * and read back through the getters. Every method is synchronized on the instance, so writes and
 * reads from different threads see one consistent state. clearAddresses drops only the addresses,
 * while release also forgets the link and resets the service level.
 */
package est.taxi.android.utils;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import est.taxi.android.json.PsgrAddr;
import est.taxi.android.log.Logger;
import est.taxi.android.network.RequestSender;

// Holds an order that came from outside (a deep link) until the order screen takes it:
// the link's pick-up and drop-off points are looked up as addresses, and its service level is kept
public class DeepLinkOrder {
    private final Context context;
    private Uri link;
    private PsgrAddr fromAddress;
    private PsgrAddr toAddress;
    private long serviceLevelId;

    public DeepLinkOrder(Context context) {
        this.context = context;
    }

    // query parameters: from_lat, from_lon, to_lat, to_lon, service_level
    public synchronized void handleDeepLink(Uri data) {
        Logger.debug("DeepLinkOrder", "deep link " + data);
        link = data;
        // A missing or non-numeric service_level becomes 0, the same value release resets it to.
        serviceLevelId = parseLong(data.getQueryParameter("service_level"));
        Location from = toLocation(data.getQueryParameter("from_lat"), data.getQueryParameter("from_lon"));
        Location to = toLocation(data.getQueryParameter("to_lat"), data.getQueryParameter("to_lon"));
        // The boolean tells the lookup which end it is for: true for the pick-up point, false for
        // the destination. A point with a missing or unparsable coordinate is not looked up at
        // all.
        if (from != null) RequestSender.sendFindAddressByLocation(context, from, true);
        if (to != null) RequestSender.sendFindAddressByLocation(context, to, false);
    }

    public synchronized boolean hasDeepLink() {
        return link != null;
    }

    public synchronized void setPickupAddress(PsgrAddr address) {
        fromAddress = address;
    }

    public synchronized void setDestinationAddress(PsgrAddr address) {
        toAddress = address;
    }

    /**
     * True as soon as either end has an address, so an order with only a pick-up point still
     * counts.
     */
    public synchronized boolean hasSavedOrder() {
        return fromAddress != null || toAddress != null;
    }

    public synchronized PsgrAddr getFromAddress() {
        return fromAddress;
    }

    public synchronized PsgrAddr getToAddress() {
        return toAddress;
    }

    public synchronized long getServiceLevelId() {
        return serviceLevelId;
    }

    public synchronized void clearAddresses() {
        fromAddress = null;
        toAddress = null;
    }

    public synchronized void release() {
        clearAddresses();
        link = null;
        serviceLevelId = 0;
    }

    private static Location toLocation(String lat, String lon) {
        // Both coordinates are required; if either is missing or not a number the result is null,
        // e.g. from_lat=55.8 with no from_lon gives no pick-up point.
        if (lat == null || lon == null) return null;
        try {
            Location location = new Location("deeplink");
            location.setLatitude(Double.parseDouble(lat));
            location.setLongitude(Double.parseDouble(lon));
            return location;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * parseLong("3") gives 3, while null or "abc" give 0 instead of throwing.
     */
    private static long parseLong(String value) {
        try {
            return value != null ? Long.parseLong(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
