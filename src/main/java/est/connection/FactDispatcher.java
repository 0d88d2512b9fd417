/*
 * Runs a worker thread that executes queued PacketHandler items one at a time in arrival order.
 * SocketReader and SocketWriter submit items through onHandlerChange, and each item is handled
 * with the dispatcher as its ConnectionListener. Packets are then routed by header type, and error
 * codes go to the control listener. Replies leave through the writer given to setWriter. After
 * shutdown new items are dropped, the loop ends and the listener references are cleared.
 */
package est.connection;

import android.util.Log;

import est.connection.callback.CodeListener;
import est.connection.callback.ConnectionListener;
import est.connection.callback.LogListener;
import est.connection.callback.PacketHandler;
import est.connection.callback.PacketListener;
import est.connection.data.Packet;

import java.util.LinkedList;

public class FactDispatcher extends Thread implements ConnectionListener {

    /**
     * Cleared only by shutdown; once false, onHandlerChange ignores new items.
     */
    public boolean running = true;

    private LogListener handler;
    private CodeListener control;

    private PacketListener writer;


    /**
     * Guarded by this dispatcher's monitor, which both producers and the worker loop lock.
     */
    private final LinkedList<PacketHandler> facts = new LinkedList<>();

    public FactDispatcher(LogListener handler, CodeListener control) {
        this.control = control;
        this.handler = handler;
    }

    // facts are stored in order of admission
    // the thread gets/removes them one at a time
    @Override
    synchronized public void onHandlerChange(PacketHandler fact) {
        Log.w("est_conn", "FactRec newFact");
        if (!running) return;

        facts.add(fact);
        // Wakes the worker if it is waiting on an empty queue.
        try {this.notify();} catch(Exception ignored) {}
    }

    synchronized public void shutdown() {
        Log.w("est_conn", "FactRec stop!");
        running = false;
        // The notify lets a waiting loop wake, see running false and end.
        notify();
    }

    @Override
    public void run() {
        super.run();
        while(running) {
            PacketHandler fact = null;
            synchronized (this) {
                // The item is taken under the lock but handled outside it, so producers can keep
                // queueing while a handler runs.
                try{ fact = facts.poll();} catch(Exception ignored) {}
            }
            if (fact != null) {
                fact.handle(this);
            } else {
                synchronized (this) {
                    try {
                        // re-check under the lock so a fact added meanwhile is not missed
                        if (running && facts.isEmpty()) {
                            this.wait();
                        }
                    } catch(Exception ignored) {}
                }
            }
        }
        Log.w("est_conn", "FactRec doInBackground end");

        // Items still queued at this point are never handled, and onError would now fail on the
        // cleared control listener.
        writer = null;
        handler = null;
        control = null;
    }

    // Implementing ConnectionListener
    @Override
    public void onPacket(Packet packet) {
        // Type 100 gets a type-101 acknowledgement, type 20 is passed on as info, type 10 is
        // answered and passed on as a warning, and any other type is ignored.
        if (packet.header.type == 100) {
            handleAck(packet);
        } else if (packet.header.type == 20) {
            handleAnswer(packet);
        } else if (packet.header.type == 10) {
            handleRequest(packet);
        }
    }

    @Override
    public void onError(int code) {
        // For a dispatcher built by Connector, control is the ConnectionManager, so codes 1 and 3
        // trigger a teardown there.
        control.onCode(code);
    }

    void handleAck(Packet packet) {
        // The acknowledgement echoes the incoming flags.
        Packet ack = new Packet(packet.header.flags, (byte)101, (byte)0, (byte)0);
        // Writer is null before setWriter or after the loop ends; the reply is then dropped.
        if (writer != null) {
            writer.onPacket(ack);
        }
    }

    void handleAnswer(Packet packet) {
        if (packet == null) return;
        if (packet.payload == null) return;
        // Decoded with the platform default charset.
        String result = new String(packet.payload);

        Log.w("est_conn", "answer " + result);
        handler.onInfo(result);
    }

    void handleRequest(Packet packet) {
        if (packet == null) return;

        // A request without payload is reported as an empty message.
        String message = packet.payload == null ? "" : new String(packet.payload);

        // answer with an empty reply
        Packet answer = new Packet(packet.header.flags, (byte)20, (byte)0, (byte)0);
        if (writer != null) {
            writer.onPacket(answer);
        }

        Log.w("est_conn", "request " + message);
        handler.onWarning(message);
    }

    public void setWriter(PacketListener writer) {
        this.writer = writer;
    }

}
