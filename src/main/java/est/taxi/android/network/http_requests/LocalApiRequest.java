/*
 * Builds the plain HTTP base URL for local API requests from the API host and port, the same way
 * as the HTTPS variant but with its own static address cache. Outside debug mode, the first
 * resolved address replaces the host name. Debug mode or any exception falls back to the host
 * name, and a lookup that throws leaves the cache null so it is retried.
 */
package est.taxi.android.network.http_requests;

import est.connection.ServerSetting;
import est.taxi.android.App;
import est.taxi.android.log.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class LocalApiRequest extends APIRequest {
	private static ArrayList<InetAddress> resolvedAddresses = null;

	@Override
	protected String getPrefix() {
		if(App.ServerConfig.isDebug()){
			return ServerSetting.url("http://"+ App.ServerConfig.getApiHost() +":"+ App.ServerConfig.getApiPort());
		}

		try {
			if (resolvedAddresses == null) {
				InetAddress[] addresses = InetAddress.getAllByName(App.ServerConfig.getApiHost());
				resolvedAddresses = new ArrayList<InetAddress>(Arrays.asList(addresses));
			}

			if (resolvedAddresses.size() == 0) {
				throw new UnknownHostException();
			}

			return ServerSetting.url("http://" + resolvedAddresses.get(0).getHostAddress() + ":" + App.ServerConfig.getApiPort());
		}
		catch (Exception e) {
			Logger.logExceptionDetails("BaseLocalapiRequest", "", e);
			return ServerSetting.url("http://"+ App.ServerConfig.getApiHost() +":"+ App.ServerConfig.getApiPort());
		}
	}

	@Override
	public String getQuery() {
		return null;
	}
}
