/*
 * Reads the byte stream on its own thread into a 1,000,000-byte buffer and cuts it into frames of
 * a 7-byte header plus the payload length the header gives. Each complete frame goes to the sink
 * as a PacketReceivedHandler. End of stream or an IOException posts a ConnectionLostHandler and
 * ends the thread. A bad length or an unparsable frame posts a ConnectionErrorHandler and drops
 * the buffered bytes. Bytes of an unfinished frame move to the front of the buffer to wait for the
 * rest.
 */
package est.connection;

import android.util.Log;

import est.connection.callback.ConnectionChannel;
import est.connection.callback.ConnectionListener;
import est.connection.data.ConnectionErrorHandler;
import est.connection.data.ConnectionLostHandler;
import est.connection.data.Header;
import est.connection.data.Packet;
import est.connection.data.PacketReceivedHandler;

import java.io.IOException;

public class SocketReader extends Thread {

    /**
     * shutdown only clears this flag; a read already blocked ends when the channel is closed or
     * data arrives.
     */
    public boolean running = true;

    private ConnectionChannel transport;
    private ConnectionListener sink;

    public SocketReader(ConnectionChannel transport, ConnectionListener sink) {
        this.transport = transport;
        this.sink = sink;
        Log.i("est_conn", "SockReader constructed");
    }

    @Override
    public void run() {
        super.run();
        Log.i("est_conn", "SockReader begin work");

        // Bytes held in the buffer; parseFrames always leaves unparsed bytes starting at index 0.
        int position = 0; // filled buffer size
        byte[] buffer = new byte[1000000]; // 1 mb buffer

        while (running) {
            try  {
                int read = transport.read(buffer, position, buffer.length-position);  // blocking

                Log.i("est_conn", "SockReader read "+ read+" bytes");

                // After shutdown the bytes just read are dropped and no loss is posted.
                if (!running) break;  // shutdown() was called during the blocking read
                if (read == -1) {
                    running = false;
                    if (sink != null) {
                        sink.onHandlerChange(new ConnectionLostHandler());
                    }
                    break; // fin received
                }
                position += read;
                // A zero-byte read adds nothing, so parsing is skipped.
                if (read > 0) {
                    position = parseFrames(buffer, position); // deletes used fraction in buffer and updates position
                }
            }
            catch (IOException e) {
                Log.e("est_conn", "SockReader read Exception ");
                // An exception caused by the channel being closed also lands here and posts a
                // loss.
                running = false;

                if (sink != null) {
                    sink.onHandlerChange(new ConnectionLostHandler());
                }
                break;
            }
        }
        Log.i("est_conn", "SockReader doInBackground end");

        transport = null;
        sink = null;
    }

    public void shutdown() {
        Log.i("est_conn", "SockReader stop!");
        running = false;
    }

    /**
     * Example with 3-byte payloads (10-byte frames) and position 25: frames at offsets 0 and 10
     * are posted, offset 20 holds only 5 bytes, so those 5 move to the front and 5 is returned.
     */
    private int parseFrames(byte[] buffer, int position) { // deletes used fraction in buffer and returns position
        int offset = 0; // deleted buffer size
        // Below 7 bytes not even a header is present.
        if (position < 7) {
            return position;
        }
        while(true) {
            int result = parseOne(buffer, offset, position);
            if (result == 0) {
                // Nothing consumed, so the buffer stays as it is and reading appends after it.
                if (offset == 0) return position; // nothing deleted
                if (offset < position) { // incomplete frame
                    int left = position - offset;
                    System.arraycopy(buffer, offset, buffer,0, left);
                    return left; // new position
                }
                return 0; // all complete frames
            }
            if (result == -1) {
                // Returning 0 discards the rest of the buffer; frames before the bad one have
                // already been posted.
                return 0; // corrupt packet
            }
            offset += result; // increase offset
        }
    }

    /**
     * Returns the bytes consumed by one frame, 0 if the frame is not complete yet, or -1 if it is
     * invalid.
     */
    private int parseOne(byte[] buffer, int offset, int position) {

        if (position < (offset + 7)) {
           return 0; // uncomplete packet
        }

        int length = Header.readLength(buffer, offset); // read packet size
        if (length == -1) {
            sink.onHandlerChange(new ConnectionErrorHandler());  // invalid length in header
            return -1;
        }
        // Full frame size: header plus payload.
        length += 7;

        if ((position - offset) < length) {
            return 0; // data not arrived yet
        }
        Packet p = Packet.parse(buffer, offset);

        if (p==null) {
            sink.onHandlerChange(new ConnectionErrorHandler()); // unparsable packet
            return -1;
        }
        sink.onHandlerChange(new PacketReceivedHandler(p));  // FactDispatcher receives packets
        // Size of the consumed frame, taken from the parsed header.
        return p.header.length + 7;
    }
}
