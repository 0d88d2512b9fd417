/*
 * Looks up house addresses around a longitude/latitude point with a fixed radius of 100, and
 * offers three handlers that use the same answer in different ways. HandlerByLocation puts the
 * first address found into the deep-link order as either the pickup or the destination.
 * HandlerByGps rebuilds the recent-address list from the returned addresses that lie in the device
 * profile's city. HandlerByCurrentLocation replaces the local address list with every returned
 * address. Each handler reports an empty parse with the default network error, treats result state
 * 0 as success and reports other states with the server's error text.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.LocalApiPsgrAddr;
import est.taxi.android.json.responses.FindAddressByGpsResponse;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;

public class FindAddressByGpsRequest extends LocalApiRequest {

    private double longitude;
    private double latitude;

    /**
     * Longitude comes first and latitude second, the reverse of the usual latitude/longitude
     * order.
     */
    public FindAddressByGpsRequest(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    @Override
    public String getPath() {
        return "/est-taxi/find-address-by-gps/1.0/";
    }

    @Override
    public String getQuery() {
        // Doubles are printed with Java's default formatting. For example, longitude 24.75 and
        // latitude 59.43 give "?longitude=24.75&latitude=59.43&radius=100".
        return "?longitude=" + longitude + "&latitude=" + latitude + "&radius=100";
    }


    public static class HandlerByLocation extends BaseResponseHandler implements Serializable {
        /**
         * Decides both which order address is set and which result code is used for every outcome.
         */
        boolean isPickup;

        public HandlerByLocation(boolean isPickup) {
            this.isPickup = isPickup;
        }

        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
            Logger.debug("FindAddressByLocationHandler", "handleResponse -" + answer);
            FindAddressByGpsResponse response = new FindAddressByGpsResponse();
            response.loadFromString(answer);
            // A pickup lookup reports code 48 and a destination lookup reports code 49, for errors
            // as well as for success.
            int handlerNum = isPickup ? 48
                    : 49;
            if (response.isEmpty()) {
                return new ArgsBuilder(handlerNum, ctx.getString(R.string.network_error_default));

            } else if (response.getResult().getResultState() == 0) {
                ArrayList<LocalApiPsgrAddr> psgrAddrsList = response
                        .getHouseAddresses();
                // A null or empty address list still returns success, and the deep-link order is
                // left unchanged.
                if (psgrAddrsList != null && psgrAddrsList.size() != 0) {
                    if (isPickup) {
                        // Only the first address in the list is used. Any others are ignored.
                        App.instance.getDeepLinkOrder().setPickupAddress(
                                psgrAddrsList.get(0).toPsgrAddr());
                    } else {
                        App.instance.getDeepLinkOrder().setDestinationAddress(
                                psgrAddrsList.get(0).toPsgrAddr());
                    }
                }
                return new ArgsBuilder(handlerNum);
            } else {
                return new ArgsBuilder(handlerNum, response.getResult().getErrorText());
            }
        }
    }

    public static class HandlerByGps extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
            Logger.debug("FindAddressByGpsHandler", "handleResponse -" + answer);
            FindAddressByGpsResponse response = new FindAddressByGpsResponse();
            response.loadFromString(answer);
            if (response.isEmpty()) {
                return new ArgsBuilder(11, ctx.getString(R.string.network_error_default));
            } else if (response.getResult().getResultState() == 0) {
                // The recent list is cleared before filtering. If no address matches the current
                // city, the list ends up empty even though success is reported.
                App.instance.config.clearRecentAddresses();
                long currentCityId = App.instance.preferences.getDeviceProfile().getCityId();
                // Only addresses in the profile's city are kept, in answer order. For example,
                // with profile city 5 and addresses in cities 5, 7 and 5, two addresses are added.
                for (LocalApiPsgrAddr addr : response.getHouseAddresses()) {
                    if (addr.getCityId() == currentCityId)
                        App.instance.config.addRecentAddress(addr.toPsgrAddr());
                }

                return new ArgsBuilder(11);
            } else {
                return new ArgsBuilder(11, response.getResult().getErrorText());
            }
        }
    }

    public static class HandlerByCurrentLocation extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
            Logger.debug("FindAddressByCurrentLocationHandler", "handleResponse -" + answer);
            FindAddressByGpsResponse response = new FindAddressByGpsResponse();
            response.loadFromString(answer);
            // The reset happens before the answer is checked, so an empty or failed answer also
            // leaves the local address list empty.
            App.instance.config.resetLocalAddresses();
            if (response.isEmpty()) {
                return new ArgsBuilder(10,
                        ctx.getString(R.string.network_error_default));
            } else if (response.getResult().getResultState() == 0) { //if results is success
                // Every returned address is added with no city filter, unlike HandlerByGps.
                for (LocalApiPsgrAddr psgrAddr : response.getHouseAddresses()) {
                    App.instance.config.addLocalAddress(psgrAddr);
                }

                return new ArgsBuilder(10);
            } else {
                return new ArgsBuilder(10,
                        response.getResult().getErrorText());
            }
        }
    }
}
