/*
 * Callback for one received Packet, without the error and handler-change events of
 * ConnectionListener.
 */
package est.connection.callback;

import est.connection.data.Packet;

public interface PacketListener {
	void onPacket(Packet packet);
}
