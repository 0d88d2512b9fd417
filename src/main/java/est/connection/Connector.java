/*
 * Manages one server connection: connect starts a background thread that opens the transport,
 * builds a dispatcher, writer and reader around it, reports status codes to the CodeListener and
 * sends the reporter's JSON as the first message. The send methods turn text into packets for the
 * writer, and teardown closes the transport and stops and drops all three workers. Public methods
 * and the connect thread all lock the Connector, so sends and disconnect wait until a connect in
 * progress has finished.
 */
package est.connection;

import est.connection.callback.CodeListener;
import est.connection.callback.ConnectionChannel;
import est.connection.callback.LogListener;
import est.connection.data.EstServerList;
import est.connection.data.Packet;
import est.connection.json.JsonModel;

import java.net.InetSocketAddress;

public class Connector {

    private ConnectionChannel transport = null;
    private SocketReader reader = null;
    private SocketWriter writer = null;
    private FactDispatcher dispatcher = null;

    private CodeListener control;
    private LogListener handler;

    private EstServerList.EstServer server;
    private JsonModel reporter;

    public Connector(LogListener handler, CodeListener control, ConnectionChannel endpoint) {
        this.control = control;
        this.handler = handler;

        // A null endpoint falls back to a new SocketTransport, so callers can pass in their own
        // channel.
        if (endpoint != null) {
            transport = endpoint;
        } else {
            transport = new SocketTransport();
        }
    }

    public synchronized void connect(EstServerList.EstServer server, JsonModel reporter) {
        this.server = server;
        this.reporter = reporter;
        Thread t = new Thread() {
            @Override
            public void run() {
                // Holding the Connector lock keeps sends and disconnect from seeing half-built
                // workers; the sendJson call below reenters the same lock.
                synchronized (Connector.this) {
                    InetSocketAddress address = new InetSocketAddress(Connector.this.server.host, Connector.this.server.port);
                    try {
                        android.util.Log.i("est_conn", "Try connect " + Connector.this.server.host + " " + Connector.this.server.port);

                        transport.connect(address, 10000);
                    } catch (Exception ex) {
                        // On failure no workers are created, so writer stays null and every send
                        // returns false.
                        control.onCode(2); // connecting failed
                        android.util.Log.e("est_conn", "connect exception:" + ex.getMessage());
                        return;
                    }

                    // FactDispatcher receives our events through public methods
                    dispatcher = new FactDispatcher(handler, control);
                    writer = new SocketWriter(transport, dispatcher);
                    // The dispatcher is given the writer before either thread starts.
                    dispatcher.setWriter(writer);
                    writer.start();
                    dispatcher.start();

                    // SocketReader hands received packets to the FactDispatcher
                    reader = new SocketReader(transport, dispatcher);
                    reader.start();
                    control.onCode(0); // connected: the writer takes what a listener sends at once

                    sendJson(Connector.this.reporter);

                    android.util.Log.i("est_conn", "socket ok");
                }
            }
        };
        t.setPriority(2);
        t.start();
    }

    synchronized public void disconnect() {
        teardown();
    }

    synchronized private void teardown() {
        android.util.Log.i("est_conn", "stopConnect");

        try {
            // Each close and shutdown has its own try, so one failing step does not skip the rest.
            transport.close();
        } catch (Exception ignored) {
        }

        try {
            if (reader != null) reader.shutdown();
        } catch (Exception ignored) {
        }
        try {
            if (writer != null) writer.shutdown();
        } catch (Exception ignored) {
        }
        try {
            if (dispatcher != null) dispatcher.shutdown();
        } catch (Exception ignored) {
        }


        // With the workers cleared, sends return false until connect succeeds again.
        reader = null;
        writer = null;
        dispatcher = null;
    }

    // passes to writer
    synchronized public boolean sendJson(JsonModel output) {
        String msg = output.toJsonString();
        return sendText(msg);
    }

    synchronized public boolean sendText(String text) {
        android.util.Log.i("est_conn", text);

        // getBytes uses the platform default charset.
        return sendBytes(text.getBytes());
    }

    synchronized public boolean sendBytes(byte[] message) {
        // writer is null before a connect succeeds and after teardown.
        if (writer == null) {
            return false;
        }
        // The three header bytes are the same for every message; only the payload varies.
        Packet packet = new Packet((byte) 0, (byte) 10, (byte) 0, message);
        writer.onPacket(packet);
        return true;
    }


}
