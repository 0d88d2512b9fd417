/*
 * Gathers the app's outgoing server requests into static helpers. Each helper builds a request
 * object, puts it into a new Bundle with a new handler instance, and passes the bundle to one of
 * two transports. HTTP requests also get an integer under "est_REQUEST_TYPE" and go to
 * App.instance.getHttpRequester().executeRequest(bundle). Socket requests go to
 * App.instance.networkManager.sendRequest(request, null, bundle), which gets the request both
 * directly and inside the bundle. Each helper wraps its work in a try and passes any exception to
 * ErrorReporter with the Context, so callers never see a failure and get no return value.
 */
package est.taxi.android.network;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import est.taxi.android.App;
import est.taxi.android.json.FeedbackInfo;
import est.taxi.android.network.http_requests.FindAddressByGpsRequest;
import est.taxi.android.network.http_requests.GetHistoryRequest;
import est.taxi.android.network.http_requests.GetHistoryRequestV2;
import est.taxi.android.network.http_requests.GetRouteRequest;
import est.taxi.android.network.http_requests.GetTaxisRequest;
import est.taxi.android.network.http_requests.MapCarInfoRequest;
import est.taxi.android.network.http_requests.MapCityInfoRequest;
import est.taxi.android.network.http_requests.SendFeedbackRequest;
import est.taxi.android.network.http_requests.TaxiServiceCarsInfoRequest;
import est.taxi.android.network.socket_requests.CmdGetReferrals;
import est.taxi.android.network.socket_requests.FindAddressHouses;
import est.taxi.android.network.socket_requests.PsgrCalcCost;
import est.taxi.android.network.socket_requests.PsgrCancelOrder;
import est.taxi.android.network.socket_requests.PsgrCmdReadRefcodeUsage;
import est.taxi.android.network.socket_requests.PsgrDriverArriveCall;
import est.taxi.android.network.socket_requests.PsgrFindAddress;
import est.taxi.android.network.socket_requests.PsgrGetAddressesByClass;
import est.taxi.android.network.socket_requests.PsgrGetUnreadRefcodeUsage;
import est.taxi.android.network.socket_requests.PsgrOrder;
import est.taxi.android.network.socket_requests.PsgrResetForSale;
import est.taxi.android.network.socket_requests.PsgrSetDefaultTaxi;
import est.taxi.android.network.socket_requests.PsgrSetOrderIdleTime;
import est.taxi.android.network.socket_requests.PsgrTakeOrder;
import est.taxi.android.utils.ErrorReporter;

import java.util.ArrayList;

/**
 * Has no fields and only static members, so no instance is ever needed and any code holding a
 * Context can call these helpers.
 */
@SuppressWarnings("unused")
public class RequestSender
{
    /* запрос на получение списка такси */
    public static void sendGetTaxis(final Context ctx, long settlementId, long partnerId, String currentDevice)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // The device id is read from App.instance.preferences when this runs, so it is
            // whatever id is stored at that moment, sent with the caller's settlement id, partner
            // id and device string.
            final GetTaxisRequest request = new GetTaxisRequest(settlementId, partnerId, currentDevice, App.instance.preferences.getDeviceId());

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new GetTaxisRequest.Handler());
            // 13 is the request type shared by most of the HTTP helpers in this class.
            bundle.putInt("est_REQUEST_TYPE", 13);

            // The requester gets only the bundle, so the request and its handler must both be
            // under the keys used above or it cannot pair them.
            App.instance.getHttpRequester().executeRequest(bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    public static void sendTaxiServiceCarsInfo(final Context ctx, final Location location, long partnerId)
    {
        try
        {
            final Bundle          bundle  = new Bundle();
            // Longitude is passed before latitude, and the partner id becomes its decimal string
            // through concatenation with an empty string, e.g. 42 becomes "42". A null location
            // throws here and is reported, not propagated.
            final TaxiServiceCarsInfoRequest request = new TaxiServiceCarsInfoRequest(location.getLongitude(), location.getLatitude(), "" + partnerId);

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new TaxiServiceCarsInfoRequest.Handler());
            bundle.putInt("est_REQUEST_TYPE", 13);

            App.instance.getHttpRequester().executeRequest(bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    public static void sendMapCityInfo(final Context ctx, String lang)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // Only the language code goes into this request; no location or device data is
            // attached.
            final MapCityInfoRequest request = new MapCityInfoRequest(lang);

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new MapCityInfoRequest.Handler());
            bundle.putInt("est_REQUEST_TYPE", 13);

            App.instance.getHttpRequester().executeRequest(bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }

    }

    public static void sendMapCarInfo(final Context ctx, String carNumber)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // Asks about a single car by the number string the caller supplies; no format check is
            // made here.
            final MapCarInfoRequest request = new MapCarInfoRequest(carNumber);

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new MapCarInfoRequest.Handler());
            bundle.putInt("est_REQUEST_TYPE", 13);

            App.instance.getHttpRequester().executeRequest(bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    public static void sendFeedback(final Context ctx, FeedbackInfo feedbackInfo)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // The FeedbackInfo object is handed straight to the request constructor; this helper
            // adds no fields of its own.
            final SendFeedbackRequest request = new SendFeedbackRequest(feedbackInfo);

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new SendFeedbackRequest.Handler());
            bundle.putInt("est_REQUEST_TYPE", 13);

            App.instance.getHttpRequester().executeRequest(bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /**
     * The three coordinate-based address helpers build the same FindAddressByGpsRequest from a
     * point's longitude and latitude and differ only in the handler put into the bundle; this one
     * uses HandlerByGps.
     */
    public static void sendFindAddressByGps(final Context ctx, final Location pt)
    {
        try
        {
            final Bundle bundle = new Bundle();
            FindAddressByGpsRequest request = new FindAddressByGpsRequest(pt.getLongitude(), pt.getLatitude());

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new FindAddressByGpsRequest.HandlerByGps());
            bundle.putInt("est_REQUEST_TYPE", 13);

            App.instance.getHttpRequester().executeRequest(bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    public static void sendFindAddressByLocation(final Context ctx, final Location pt, boolean findFrom)
    {
        try
        {
            final Bundle bundle = new Bundle();
            FindAddressByGpsRequest request = new FindAddressByGpsRequest(pt.getLongitude(), pt.getLatitude());

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            // findFrom is stored in the handler, not the request, so the request built is the same
            // whichever value is passed.
            bundle.putSerializable("est.REQUEST_HANDLER", new FindAddressByGpsRequest.HandlerByLocation(findFrom));
            bundle.putInt("est_REQUEST_TYPE", 13);

            App.instance.getHttpRequester().executeRequest(bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e);}
    }

    public static void sendFindAddressByCurrentLocation(final Context ctx)
    {
        try
        {
            // The point comes from the last location saved in preferences, not from a caller
            // argument.
            final Location pt = App.instance.preferences.getLastLocation();
            // Returns without sending only when both coordinates lie within 0.1 of zero, e.g. a
            // stored point at longitude 0.05, latitude -0.02 sends nothing, while longitude 0.05,
            // latitude 24.7 is sent because the latitude is not near zero.
            if (Math.abs(pt.getLongitude()) < 0.1 && Math.abs(pt.getLatitude()) < 0.1) return;

            final Bundle bundle = new Bundle();
            FindAddressByGpsRequest request = new FindAddressByGpsRequest(pt.getLongitude(), pt.getLatitude());

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            // HandlerByCurrentLocation is used here, while the other two coordinate helpers use
            // HandlerByGps and HandlerByLocation with the same request.
            bundle.putSerializable("est.REQUEST_HANDLER", new FindAddressByGpsRequest.HandlerByCurrentLocation());
            bundle.putInt("est_REQUEST_TYPE", 13);

            App.instance.getHttpRequester().executeRequest(bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    public static void sendGetRoute(final Context ctx, ArrayList<Location> points)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // The city id is read from the stored device profile when this runs; the points list
            // is passed through in the order the caller built it.
            GetRouteRequest request = new GetRouteRequest(App.instance.preferences.getDeviceProfile().getCityId(), points);

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new GetRouteRequest.Handler());
            // This helper stores 12 as the request type, not the 13 used by most other HTTP
            // helpers here.
            bundle.putInt("est_REQUEST_TYPE", 12);

            App.instance.getHttpRequester().executeRequest(bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }

    }

    /* запрос на поиск адреса */
    public static void sendFindAddress(final Context ctx, String streetName, int flags)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // Passes -1L as the settlement id; that is the only difference from
            // sendFindAddressWithExtra, which takes the settlement from the caller.
            final PsgrFindAddress request = new PsgrFindAddress(flags, streetName, -1L);

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new PsgrFindAddress.Handler());

            // Socket requests carry no request-type integer; the request goes in both as the first
            // argument and inside the bundle, with null as the second argument.
            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /* запрос на поиск адреса */
    public static void sendFindAddressWithExtra(final Context ctx, String streetName, int flags, long settlementId)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // Same flags and street name handling as sendFindAddress, but the caller's
            // settlementId replaces the fixed -1L.
            final PsgrFindAddress request = new PsgrFindAddress(flags, streetName, settlementId);

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new PsgrFindAddress.Handler());

            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    public static void createEmptyBundle(final Context ctx)
    {
        try {final Bundle bundle = new Bundle();} catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /* запрос на получение списка домов для улицы */
    public static void sendFindAddressHouses(final Context ctx, long streetId, String houseBuild)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // The street id and the house or building string are passed to the request unchanged.
            final FindAddressHouses request = new FindAddressHouses(streetId, houseBuild);

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new FindAddressHouses.Handler());

            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /* запрос на получение списка ориентиров  для домов, мест и аэропортов */
    public static void sendGetAddressesByClass(final Context ctx, Long[] filter)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // The Long[] filter goes to the request as received; this helper neither checks it nor
            // builds its own.
            final PsgrGetAddressesByClass request = new PsgrGetAddressesByClass(filter);

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new PsgrGetAddressesByClass.Handler());

            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /* запрос на расчет стоимости заказа */
    public static void sendCalcCost(final Context ctx, PsgrTakeOrder order)
    {
        try
        {
            // An order with one position or none returns before anything is built, e.g. a
            // pickup-only order of size 1 returns here, while a pickup plus one destination, size
            // 2, goes on to a cost request.
            if (order.getPositions().size() <= 1) return; // если НЕТ адреса который куда тут заказ не формируем
            final Bundle bundle = new Bundle();
            final PsgrCalcCost request = new PsgrCalcCost(order);

            bundle.putSerializable("est.REQUEST_OBJECT", new PsgrCalcCost(order));
            bundle.putSerializable("est.REQUEST_HANDLER", new PsgrCalcCost.Handler());

            // The transport gets the request built above as its first argument, and the bundle as
            // its third.
            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /* запрос на создание заказа */
    public static void sendTakeOrder(final Context ctx, PsgrTakeOrder order)
    {
        try
        {
            // No wrapper request is built; the caller's PsgrTakeOrder is itself the object put
            // into the bundle and passed to the transport.
            final Bundle bundle = new Bundle();
            bundle.putSerializable("est.REQUEST_OBJECT", order);
            bundle.putSerializable("est.REQUEST_HANDLER", new PsgrTakeOrder.Handler());

            App.instance.networkManager.sendRequest(order, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /* запрос списка приглашений */
    public static void sendGetReferrals(final Context ctx)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // The referral request takes a single argument, fixed here at 0L instead of coming
            // from the caller.
            final CmdGetReferrals request = new CmdGetReferrals(0L);
            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new CmdGetReferrals.Handler());

            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    ///////////////////////
    public static void sendGetUnreadRefcodeUsage(final Context ctx, long rid, long personId, long msgId)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // The unread and read refcode usage helpers take the same rid, personId and msgId and
            // differ only in the request and handler classes.
            final PsgrGetUnreadRefcodeUsage request = new PsgrGetUnreadRefcodeUsage(rid, personId, msgId);

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new PsgrGetUnreadRefcodeUsage.Handler());

            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    public static void sendReadRefcodeUsage(final Context ctx, long rid, long personId, long msgId)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // The request and handler classes here are the command variants, while the three ids
            // are handled exactly as in the helper above.
            final PsgrCmdReadRefcodeUsage request = new PsgrCmdReadRefcodeUsage(rid, personId, msgId);

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new PsgrCmdReadRefcodeUsage.Handler());

            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }
    ///////////////////////

    /* запрос на отмену заказа */
    public static void sendCancelOrder(final Context ctx, PsgrOrder order)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // Only the order id is read from the PsgrOrder; idle time, driver arrive call and
            // reset for sale below follow the same pattern with their own request and handler
            // classes. A null order throws here and is reported.
            final PsgrCancelOrder request = new PsgrCancelOrder(order.getId());

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new PsgrCancelOrder.Handler());

            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /* запрос на установку времени простоя заказа */
    public static void sendSetOrderIdleTime(final Context ctx, PsgrOrder order)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // The request takes only the order id; no idle time value is passed from this helper.
            final PsgrSetOrderIdleTime request = new PsgrSetOrderIdleTime(order.getId());

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new PsgrSetOrderIdleTime.Handler());

            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /* запрос на включение/выключение режима - звонок водителя */
    public static void sendDriverArriveCall(final Context ctx, PsgrOrder order)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // Built from the order id alone; this helper takes no flag for the on or off state.
            final PsgrDriverArriveCall request = new PsgrDriverArriveCall(order.getId());

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new PsgrDriverArriveCall.Handler());

            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /* запрос на возможность начать поиск водителей по заказу */
    public static void sendResetForSale(final Context ctx, PsgrOrder order)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // As with cancel and idle time, the request is built only from the order id and sent
            // over the socket transport.
            final PsgrResetForSale request = new PsgrResetForSale(order.getId());

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new PsgrResetForSale.Handler());

            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /* запрос на смену таксопарка */
    public static void sendSetDefaultTaxi(final Context ctx, long personId, long taxiPersonId)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // Both ids are passed as given, personId first and taxiPersonId second.
            final PsgrSetDefaultTaxi request = new PsgrSetDefaultTaxi(personId, taxiPersonId);

            bundle.putSerializable("est.REQUEST_OBJECT", request);
            bundle.putSerializable("est.REQUEST_HANDLER", new PsgrSetDefaultTaxi.Handler());

            App.instance.networkManager.sendRequest(request, null, bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /* запрос на получение истории заказов*/
    public static void sendGetHistory(final Context ctx, String hash, int limit, int offset)
    {
        try
        {
            final Bundle bundle = new Bundle();
            // hash, limit and offset reach the request constructor in that order, and the request
            // is built inline in the bundle instead of in a local variable.
            bundle.putSerializable("est.REQUEST_OBJECT", new GetHistoryRequest(hash, limit, offset));
            bundle.putSerializable("est.REQUEST_HANDLER", new GetHistoryRequest.Handler());
            bundle.putInt("est_REQUEST_TYPE", 13);

            App.instance.getHttpRequester().executeRequest(bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

    /* запрос на получение истории заказов версии 2*/
    public static void sendGetHistoryV2(final Context ctx, String hash, int limit, int offset, String lang)
    {
        try
        {
            final Bundle bundle = new Bundle();
            bundle.putSerializable("est.REQUEST_OBJECT", new GetHistoryRequestV2(hash, limit, offset, lang));
            bundle.putSerializable("est.REQUEST_HANDLER", new GetHistoryRequestV2.Handler());
            // Version 2 adds the language argument and stores 14 as the request type, where the
            // first history helper stores 13.
            bundle.putInt("est_REQUEST_TYPE", 14);

            // Like the other HTTP helpers, this sends through the HTTP requester, not the socket
            // network manager, so the request type set above comes with it.
            App.instance.getHttpRequester().executeRequest(bundle);
        } catch (Exception e) { ErrorReporter.report(ctx, e); }
    }

}
