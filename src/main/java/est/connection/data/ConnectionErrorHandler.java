/*
 * Handler that logs a warning and then reports error code 3 to the listener passed to handle.
 */
package est.connection.data;

import android.util.Log;

import est.connection.callback.ConnectionListener;
import est.connection.callback.PacketHandler;

public class ConnectionErrorHandler implements PacketHandler {
	@Override
	public void handle(ConnectionListener listener) {
		Log.w("estconn", "FactConnectionError");
		listener.onError(3);
	}
}
