/*
 * Adapts a java.net.Socket to ConnectionChannel: each connect makes a new socket, and close shuts
 * its streams and drops it. read gives -1, the end-of-stream value, when there is no socket, and
 * write ignores every error.
 */
package est.connection;

import android.util.Log;

import est.connection.callback.ConnectionChannel;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketTransport implements ConnectionChannel {

    Socket socket;
    @Override
    public int read(byte[] buffer, int position, int count) throws IOException {
        try {
            // A null socket, before connect or after close, throws here and is reported as -1,
            // which SocketReader treats as a lost connection.
            return socket.getInputStream().read(buffer, position,count);
        }
        catch (NullPointerException astate) {
            return -1;
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        try {
            // Errors are swallowed, so SocketWriter's IOException branch never runs with this
            // transport.
            socket.getOutputStream().write(data);
        }
        catch (Exception ignored) {}
    }

    @Override
    public void connect(SocketAddress address, int timeout) throws IOException {
        socket = new Socket();
        socket.connect(address, timeout);
    }

    @Override
    public void close() {
        Log.i("est_conn", "EstSocket close");
        try { socket.getInputStream().close(); } catch (Exception ignored) {}
        try { socket.getOutputStream().close(); } catch (Exception ignored) {}
        try { socket.close(); } catch (Exception ignored) {}
        // From here on read returns -1 until the next connect.
        socket = null;
    }
}
