package est.connection.callback;

import java.io.IOException;
import java.net.SocketAddress;

public interface ConnectionChannel {
	void close2();

	void connect(SocketAddress sockaddr, int timeout) throws IOException;

	int read2(byte[] buffer, int pos, int maxLen) throws IOException;

	void write2(byte[] data) throws IOException;
}
