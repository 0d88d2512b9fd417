/*
 * Receives connection events: integer error codes, handler changes, and received packets.
 */
package est.connection.callback;

import est.connection.data.Packet;

public interface ConnectionListener {
	void onError(int errCode);

	void onHandlerChange(PacketHandler packetHandler);

	void onPacket(Packet packet);
}
