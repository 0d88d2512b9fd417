/*
 * Gives every site API request the same fixed base URL, passed through ServerSetting.url before
 * use.
 */
package est.taxi.android.network.http_requests;

import est.connection.ServerSetting;

public abstract class SiteApiRequest extends APIRequest {
    private final static String prefix="http://siteapi.cab-site.example";

    @Override
    protected String getPrefix() {
        return ServerSetting.url(prefix);
    }
}
