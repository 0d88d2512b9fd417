/*
 * Drives connection attempts over a server list and turns low-level status codes into
 * notifications for the outside listener. start stores the list and a report model, rewinds the
 * list and hands servers one at a time to the Connector, which reports back through onCode. Code 0
 * marks the link as usable for send. Codes 1 and 3 tear the link down and, in auto-reconnect mode,
 * retry the current server after a one-second pause. Code 2 before any success moves on to the
 * next server, and running out of servers reaches the listener as code 2.
 */
package est.connection;

import android.util.Log;

import est.connection.callback.CodeListener;
import est.connection.callback.ConnectionChannel;
import est.connection.callback.LogListener;
import est.connection.data.EstServerList;
import est.connection.json.JsonModel;

public class ConnectionManager implements CodeListener {

    private Connector connector;
    private CodeListener listener;
    private EstServerList serverList;
    /**
     * Set to 1 by the constructor, so retries stay off until setAutoReconnect(true) is called.
     */
    private int retryMode;
    /**
     * Decides in onCode case 2 whether a failure moves to the next server (false) or may retry the
     * same one (true).
     */
    private boolean connected = false;
    /**
     * Gates send; true only between a code 0 and the next loss, failure or stop.
     */
    private boolean ready = false;

    /**
     * Sent by the Connector as the first message of every connection; a delayed reconnect sets
     * "reconnect" to 1 in it first.
     */
    private JsonModel reporter;

    // MODE -1 = stopped, no retry. 0 = reconnect automatically. 1 = no automatic reconnect
    public void setAutoReconnect(boolean yes) {
        retryMode = yes ? 0 : 1;
    }

    public ConnectionManager(LogListener handler, CodeListener listener, ConnectionChannel transport) {
        this.listener = listener;
        this.retryMode = 1;
        this.connected = false;
        this.ready = false;
        // The manager passes itself as the Connector's CodeListener, so every status from the
        // connection thread goes through onCode before reaching the outside listener.
        connector = new Connector(handler, this, transport);
    }

    public ConnectionManager(LogListener handler, CodeListener listener) {
        this(handler, listener, null);
    }

    public void start(EstServerList serverList, JsonModel report) {
        this.serverList = serverList;
        this.reporter = report;
        loadAndConnect();
    }

    public void connect() {
        // Clearing this makes a later failure walk the list instead of retrying a server that once
        // worked.
        connected = false;
        loadAndConnect();
    }

    private void loadAndConnect() {

        if (serverList == null) {
            return;
        }
        serverList.rewind();
        connectToServer();
    }

    private void connectToServer() {

        if (serverList == null) {
            return;
        }
        // A null from next() means the list is used up; only this case, not the Connector's own
        // code 2, is forwarded as 2.
        EstServerList.EstServer server = serverList.next();
        if (server == null) {
            notifyStatus(2);
            return;
        }
        connector.connect(server, reporter);
    }

    private void notifyStatus(int code) {
        if (listener != null) {
            listener.onCode(code);
        }
    }

    // Implement CodeListener
    @Override
    public void onCode(int code) {

        // Runs on the Connector's background thread, so the one-second sleep in
        // reconnectAfterDelay blocks that thread.
        switch (code) {
            case 0: // connected
                connected = true;
                ready = true;
                notifyStatus(code);
                break;
            case 1: // connection lost
            case 3:
                ready = false;
                Log.i("est_conn", "LOST");
                // Disconnect comes before the notification, so the listener hears of the loss only
                // after the old channel and threads are shut down.
                connector.disconnect();
                notifyStatus(1);
                if (retryMode == 0) {
                    reconnectAfterDelay();
                }
                break;
            case 2: // connecting failed
                ready = false;
                Log.i("est_conn", "IMPOSS");
                // Example with servers A and B and no success yet: A fails, connectToServer tries
                // B; B fails, next() returns null and the listener gets 2.
                if (connected) {
                    if (retryMode == 0) {
                        reconnectAfterDelay();
                    }
                } else {
                    connectToServer();
                }
                break;
            default:
                notifyStatus(code);
                break;
        }
    }

    private void reconnectAfterDelay() {
        //Wartezeit
        synchronized (this) {
            try {
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
        }
        // Checked after the pause, so stop() or setAutoReconnect(false) during the wait cancels
        // this retry.
        if (retryMode != 0) {
            return;
        }
        Log.i("est_conn", "Reconnect");
        reporter.put("reconnect", 1);
        // current() rather than next() reconnects to the same server that was lost.
        EstServerList.EstServer addr = serverList.current();
        if (addr == null) {
            notifyStatus(2);
            return;
        }
        connector.connect(addr, reporter);
    }

    public void stop() {
        // Value -1 also cancels a reconnect that is already waiting out its delay.
        retryMode = -1; // no auto reconnect
        ready = false;
        connector.disconnect();
    }

    public boolean send(String json) {
        if (!ready) {
            return false;
        }
        // Still false when the Connector has no writer yet.
        return connector.sendText(json);
    }
}
