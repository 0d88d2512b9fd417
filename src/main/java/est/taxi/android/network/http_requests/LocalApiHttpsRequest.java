package est.taxi.android.network.http_requests;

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
		if(App.serverConfig.isDebug()){
			return "https://"+ App.serverConfig.getSocketHost() +":"+ App.serverConfig.getSocketPort();
		}

		try {
			if (resolvedAddresses == null) {
				InetAddress[] addresses = InetAddress.getAllByName(App.serverConfig.getSocketHost());
				resolvedAddresses = new ArrayList<InetAddress>(Arrays.asList(addresses));
			}

			if (resolvedAddresses.size() == 0) {
				throw new UnknownHostException();
			}

			return "https://" + resolvedAddresses.get(0).getHostAddress() + ":" + App.serverConfig.getSocketPort();
		}
		catch (Exception e) {
			Logger.logExceptionDetails("LocalApiHttpsRequest", "", e);
			return "https://"+ App.serverConfig.getSocketHost() +":"+ App.serverConfig.getSocketPort();
		}
	}

	@Override
	public String getQuery() {
		return null;
	}
}
