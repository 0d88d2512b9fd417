/*
 * Builds each request directly and checks that its query string or encoded body carries the values
 * it was made with. The plain Application in the config means no App setup is needed.
 */
package est.taxi.android.network.http_requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import est.taxi.android.HostRunner;

import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The requests send what they are made with: a city, a country, a point, an invite's fields. */
@RunWith(HostRunner.class)
@Config(application = android.app.Application.class) // building a request needs no App
public class RequestParamsTest {

    @Test
    public void eachRequestAsksForWhatItIsMadeWith() throws Exception {
        // The city services id is sent bare, the country as a COUNTRY_ID parameter, and the
        // geocode joins both coordinates with a comma in the order given.
        assertEquals("12", new CityServicesInfoRequest(12).getQuery());
        assertEquals("?COUNTRY_ID=3", new EstCitiesListRequest(3).getQuery());
        assertEquals("?geocode=37.5,55.75", new GeocoderInfoRequest(37.5, 55.75).getQuery());

        ActivateInviteRequest.Params activate = new ActivateInviteRequest.Params();
        activate.put("phone-number", "+79001234567");
        String sent = EntityUtils.toString(new ActivateInviteRequest(activate).getEntity());
        // Only the digits are checked, since the plus sign may be percent-encoded in the body.
        assertTrue(sent, sent.contains("79001234567"));
        CreateInviteRequest.Params create = new CreateInviteRequest.Params();
        create.put("taxi-id", 77);
        sent = EntityUtils.toString(new CreateInviteRequest(create).getEntity());
        // %22 and %3A are the percent-encoded quote and colon, so 77 is sent as a bare number
        // after the quoted key.
        assertTrue(sent, sent.contains("taxi-id%22%3A77"));
    }
}
