/*
 * Tests the connection manager against a real loopback server socket: the test accepts the
 * manager's connection, reads frames off the wire with readFrame and writes frames built by
 * SocketFramingTest.frame. A frame is a 7-byte header whose first byte is the type and whose
 * length field counts the payload that follows. Status codes from the manager's callback and
 * strings from its log listener go into one queue, so each poll also checks the order of events.
 */
package est.connection;

import static org.junit.Assert.assertEquals;

import est.connection.callback.LogListener;
import est.connection.data.EstServerList;
import est.connection.data.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import est.taxi.android.HostRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(HostRunner.class)
@Config(application = android.app.Application.class) // the socket layer needs no App
public class ConnectionManagerTest {

    /**
     * Reads the fixed 7-byte header, then as many payload bytes as the header's length gives, and
     * returns both in one array; for an 8-byte payload the result is 15 bytes, with the payload
     * starting at index 7. readFully blocks until the bytes arrive.
     */
    static byte[] readFrame(DataInputStream in) throws Exception {
        byte[] head = new byte[7];
        in.readFully(head);
        byte[] out = new byte[7 + Header.readLength(head, 0)];
        System.arraycopy(head, 0, out, 0, 7);
        in.readFully(out, 7, out.length - 7);
        return out;
    }

    @Test
    public void sendsReportAnswersAcksAndReportsLoss() throws Exception {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        LogListener log = new LogListener() {
            public void onInfo(String info) { events.add("answer " + info); }
            public void onWarning(String warning) { events.add("request " + warning); }
        };
        // Port 0 takes any free port, and the server accepts only loopback connections.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ConnectionManager manager = new ConnectionManager(log, events::add);
            JsonRegistryTest.Model report = new JsonRegistryTest.Model("psgr-init");
            report.put("lang", "en");
            manager.start(new EstServerList(new String[]{"127.0.0.1:" + server.getLocalPort()}), report);

            try (Socket client = server.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                OutputStream out = client.getOutputStream();
                // Code 0 must come before the first frame: the manager reports the connection,
                // then sends the start report.
                assertEquals(0, events.poll(5, TimeUnit.SECONDS)); // connected
                byte[] first = readFrame(in);
                assertEquals(10, first[0]);
                // The report goes out as a type-10 frame whose JSON is its fields wrapped under
                // its name.
                assertEquals("{\"psgr-init\":{\"lang\":\"en\"}}", new String(first, 7, first.length - 7));

                assertEquals(true, manager.send("{\"x\":{}}"));
                // Offset 7, length 8: exactly the payload of {"x":{}}.
                assertEquals("{\"x\":{}}", new String(readFrame(in), 7, 8));

                // An incoming type-20 frame reaches onInfo; a type-10 frame reaches onWarning and
                // is answered with a type-20 frame.
                out.write(SocketFramingTest.frame(20, "{\"cmd-result\":{}}"));
                assertEquals("answer {\"cmd-result\":{}}", events.poll(5, TimeUnit.SECONDS));

                out.write(SocketFramingTest.frame(10, "")); // a request with no payload is answered too
                assertEquals("request ", events.poll(5, TimeUnit.SECONDS));
                assertEquals(20, readFrame(in)[0]);

                // A type-100 frame is acknowledged with type 101, which copies the header byte at
                // index 2.
                byte[] ackMe = SocketFramingTest.frame(100, "");
                ackMe[2] = 7; // flags come back in the ack
                out.write(ackMe);
                byte[] ack = readFrame(in);
                assertEquals(101, ack[0]);
                assertEquals(7, ack[2]);
            }
            // Closing the accepted socket must make the manager report code 1, after which send
            // returns false.
            assertEquals(1, events.poll(5, TimeUnit.SECONDS)); // the server closed: connection lost
            assertEquals(false, manager.send("{\"x\":{}}"));
            manager.stop();
        }
    }

    @Test
    public void aListenerSendsAsSoonAsItIsToldOfTheConnection() throws Exception {
        BlockingQueue<Object> sent = new LinkedBlockingQueue<>();
        // A one-element array lets the callback reach the manager, which is assigned only after
        // the lambda is created.
        ConnectionManager[] manager = new ConnectionManager[1];
        LogListener log = new LogListener() {
            public void onInfo(String info) { }
            public void onWarning(String warning) { }
        };
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Sending from inside the code-0 callback checks that the manager can already send
            // when it reports the connection.
            manager[0] = new ConnectionManager(log, code -> { if (code == 0) sent.add(manager[0].send("{\"x\":{}}")); });
            manager[0].start(new EstServerList(new String[]{"127.0.0.1:" + server.getLocalPort()}),
                    new JsonRegistryTest.Model("psgr-init"));
            try (Socket client = server.accept()) {
                assertEquals(true, sent.poll(5, TimeUnit.SECONDS));
                assertEquals("{\"x\":{}}", new String(readFrame(new DataInputStream(client.getInputStream())), 7, 8));
            }
            manager[0].stop();
        }
    }
}
