/*
 * Byte transport contract: connect to an address within a timeout, read into a slice of a buffer,
 * write whole arrays, and close.
 */
package est.connection.callback;

import java.io.IOException;
import java.net.SocketAddress;

public interface ConnectionChannel {
	void close();

	void connect(SocketAddress sockaddr, int timeout) throws IOException;

	int read(byte[] buffer, int pos, int maxLen) throws IOException;

	void write(byte[] data) throws IOException;
}
