/*
 * Action that reports itself to the ConnectionListener passed to handle; the data package
 * implements it for errors, lost connections and received packets.
 */
package est.connection.callback;

public interface PacketHandler {
	void handle(ConnectionListener listener);
}
