/*
 * Handler that logs a warning and then reports error code 1 to the listener passed to handle.
 */
package est.connection.data;

import android.util.Log;

import est.connection.callback.ConnectionListener;
import est.connection.callback.PacketHandler;

public class ConnectionLostHandler implements PacketHandler {
	@Override
	public void handle(ConnectionListener listener) {
		Log.w("estconn", "FactConnectionLost");
		listener.onError(1);
	}
}
