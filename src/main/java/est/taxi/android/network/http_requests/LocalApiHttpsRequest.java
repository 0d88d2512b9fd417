/*
 * Builds the HTTPS base URL for local API requests from the configured host and port. Outside
 * debug mode, the host name is resolved once into a static list shared by all subclasses, and the
 * first address is used, so later requests skip DNS. Debug mode, a lookup failure or an empty
 * result fall back to the host name. A lookup that throws leaves the cache null, so the next call
 * tries again.
 */
package est.taxi.android.network.http_requests;

import est.connection.ServerSetting;
import est.taxi.android.App;
import est.taxi.android.log.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class LocalApiHttpsRequest extends APIRequest {
	private static List<InetAddress> resolvedAddresses = null;

	@Override
	protected String getPrefix() {
		if(App.ServerConfig.isDebug()){
			return ServerSetting.url("https://"+ App.ServerConfig.getHttpsApiHost() +":"+ App.ServerConfig.getHttpsApiPort());
		}

		try {
			if (resolvedAddresses == null) {
				InetAddress[] addresses = InetAddress.getAllByName(App.ServerConfig.getHttpsApiHost());
				resolvedAddresses = new ArrayList<InetAddress>(Arrays.asList(addresses));
			}

			if (resolvedAddresses.size() == 0) {
				throw new UnknownHostException();
			}

			return ServerSetting.url("https://" + resolvedAddresses.get(0).getHostAddress() + ":" + App.ServerConfig.getHttpsApiPort());
		}
		catch (Exception e) {
			Logger.logExceptionDetails("LocalApiHttpsRequest", "", e);
			return ServerSetting.url("https://"+ App.ServerConfig.getHttpsApiHost() +":"+ App.ServerConfig.getHttpsApiPort());
		}
	}

	@Override
	public String getQuery() {
		return null;
	}
}
