/*
 * Sends a list of locations as a JSON body and stores the route the server returns. The
 * constructor turns each location into a RoutePoint JSON inside Params under "coords". The handler
 * reads the original request back from the extras and attaches those coordinates to the route
 * under "coords_source" before saving it in the config. Any empty answer clears the stored route.
 * Every outcome uses result code 13.
 */
package est.taxi.android.network.http_requests;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import est.connection.json.JsonModel;
import est.connection.json.SMapJSON;
import est.taxi.android.App;
import est.taxi.android.R;
import est.taxi.android.json.OrderRoute;
import est.taxi.android.json.RoutePoint;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;
import est.taxi.android.network.HttpEntityHelper;
import est.taxi.android.network.handlers.BaseResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;

public class GetRouteRequest extends LocalApiRequest {
    private Params params;

    private long cityId;

    public GetRouteRequest(long cityId, ArrayList<Location> coords) {
        this.cityId = cityId;
        // The locations are converted at construction time, so coords must be non-null and the
        // body is ready before any send.
        params = new Params(coords);
    }

    @Override
    public String getPath() {
        // City id and schema go straight into the path, and getQuery stays null. For example, city
        // 42 gives "/get_route?city_id=42&schema_name=android".
        return "/get_route?city_id=" + cityId + "&schema_name=android";
    }

    @Override
    public HttpEntity getEntity() {
        // The body is the raw JSON text of Params, in the form {"coords":[...]}, and it is sent as
        // a string entity rather than form fields.
        return HttpEntityHelper.EntityFactory.createStringEntity(params.getJson().toString());
    }

    public JSONArray getCoordinates() {
        // Returns the "coords" array that was put into Params. The constructor always sets params.
        if (params != null) return params.getCoords();
        return null;
    }

    public static class Params extends SMapJSON {

        public Params(ArrayList<Location> coords) {
            JSONArray coordsJson = new JSONArray();
            for (Location l : coords) {
                coordsJson.put(new RoutePoint(l).getJson());
            }
            this.putValue("coords", coordsJson);
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public JsonModel createEmpty() {
            return null;
        }

        public JSONArray getCoords() {
            return this.getJsonArray("coords");
        }
    }

    public static class Handler extends BaseResponseHandler implements Serializable {
        @Override
        protected ArgsBuilder buildResult(Context ctx, String answer, Bundle extras) {
            Logger.debug("GetRouteHandler", "handleResponse -" + answer);
            OrderRoute orderRoute = new OrderRoute();
            orderRoute.loadFromString(answer);
            // Both an empty parse and a literal "{}" answer (after trimming) count as failure. The
            // stored route is reset so that an older route is not kept.
            if (orderRoute.isEmpty() || answer.trim().equals("{}")) {
                App.instance.config.resetOrderRoute();
                return new ArgsBuilder(13, ctx.getString(R.string.network_error_default));
            } else {
                GetRouteRequest request = (GetRouteRequest) extras.getSerializable("est.REQUEST_OBJECT");
                // Keeps the coordinates that were sent next to the route the server returned.
                orderRoute.put("coords_source", request.getCoordinates());
                App.instance.config.setOrderRoute(orderRoute);
                return (new ArgsBuilder(13));
            }
        }
    }
}
