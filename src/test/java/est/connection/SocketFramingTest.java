package est.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import est.connection.callback.ConnectionChannel;
import est.connection.callback.ConnectionListener;
import est.connection.callback.PacketHandler;
import est.connection.data.Header;
import est.connection.data.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import est.taxi.android.HostRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@RunWith(HostRunner.class)
@Config(application = android.app.Application.class) // the socket layer needs no App
public class SocketFramingTest {

    /**
     * Byte 0 of the header is the type, byte 1 the mode, byte 2 the flags, and the length starts
     * at byte 3. Mode and flags are zero here.
     */
    static byte[] frame(int type, String payload) {
        Packet p = new Packet((byte) 0, (byte) type, (byte) 0, payload.getBytes());
        byte[] out = new byte[7 + p.payload.length];
        p.header.writeTo(out);
        System.arraycopy(p.payload, 0, out, 7, p.payload.length);
        return out;
    }

    /** A channel that hands out the given chunks, one per read, then end of stream. */
    static class Chunks implements ConnectionChannel {
        /**
         * Each read returns one whole chunk, which must fit in the reader's buffer; an empty list
         * reads as end of stream (-1).
         */
        final LinkedList<byte[]> chunks = new LinkedList<>();
        public void close() { }
        public void connect(SocketAddress a, int t) { }
        public void write(byte[] data) { }
        public int read(byte[] buffer, int pos, int maxLen) {
            byte[] c = chunks.poll();
            if (c == null) return -1;
            System.arraycopy(c, 0, buffer, pos, c.length);
            return c.length;
        }
    }

    /** Runs a SocketReader over the chunks and returns the packets and error codes it reported, in order. */
    static List<Object> read(byte[]... chunks) throws Exception {
        Chunks channel = new Chunks();
        for (byte[] c : chunks) channel.chunks.add(c);
        List<Object> seen = new ArrayList<>();
        ConnectionListener sink = new ConnectionListener() {
            public void onError(int code) { seen.add(code); }
            // Each new handler runs at once on this listener, so an error handler's code is
            // recorded in order with the packets.
            public void onHandlerChange(PacketHandler h) { h.handle(this); }
            // A null payload is recorded as "" so packets without a payload still show up.
            public void onPacket(Packet p) { seen.add(p.payload == null ? "" : new String(p.payload)); }
        };
        SocketReader reader = new SocketReader(channel, sink);
        reader.start();
        // The reader stops at end of stream, and the wait is capped at 5 seconds.
        reader.join(5000);
        return seen;
    }

    @Test
    public void headerRoundTripAndRejects() {
        byte[] f = frame(20, "abc");
        Header h = Header.parse(f, 0);
        assertEquals(20, h.type);
        assertEquals(3, h.length);

        f[0] = 11; // not a known type
        assertNull(Header.parse(f, 0));
        assertEquals(-1, Header.readLength(f, 0));

        byte[] tooLong = frame(10, "");
        // 0x7f in the top length byte gives 0x7F000000 = 2,130,706,432 bytes.
        tooLong[3] = 0x7f; // length far beyond the 1 MB limit
        assertNull(Header.parse(tooLong, 0));
        assertEquals(-1, Header.readLength(tooLong, 0));
    }

    @Test
    public void readerSplitsJoinedFramesAndJoinsSplitOnes() throws Exception {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(frame(20, "{\"a\":1}"));
        joined.write(frame(20, "{\"b\":2}"));
        byte[] third = frame(20, "{\"c\":3}");
        // Four bytes cut the frame inside its 7-byte header, so the reader has to wait for the
        // rest before it knows the length.
        joined.write(third, 0, 4); // third frame cut inside its header
        byte[] rest = new byte[third.length - 4];
        System.arraycopy(third, 4, rest, 0, rest.length);

        List<Object> seen = read(joined.toByteArray(), rest);
        // then the end of the stream: connection lost (code 1)
        assertArrayEquals(new Object[]{"{\"a\":1}", "{\"b\":2}", "{\"c\":3}", 1}, seen.toArray());
    }

    @Test
    public void corruptHeaderReportsErrorAndDropsBuffer() throws Exception {
        byte[] bad = frame(20, "x");
        // Byte 1 is the mode.
        bad[1] = 9; // unknown mode
        List<Object> seen = read(bad);
        // ConnectionErrorHandler (code 3), no packet, then the end of the stream (code 1)
        assertArrayEquals(new Object[]{3, 1}, seen.toArray());
    }
}
