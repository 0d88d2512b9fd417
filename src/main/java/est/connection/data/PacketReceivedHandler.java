/*
 * Handler that carries one received Packet and, when handled, logs a warning and passes that
 * packet to the listener's onPacket.
 */
package est.connection.data;

import android.util.Log;

import est.connection.callback.ConnectionListener;
import est.connection.callback.PacketHandler;

public class PacketReceivedHandler implements PacketHandler {
	private Packet packet;

	public PacketReceivedHandler(Packet packet) {
		this.packet = packet;
	}

	@Override
	public void handle(ConnectionListener listener) {
		Log.w("est_estconn", "FactPacketReceived");
		listener.onPacket(packet);
	}
}
