/*
 * Sends queued packets on its own thread, writing each as its 7-byte header followed by the
 * payload, if there is one. onPacket queues a packet and wakes the thread, which waits on its own
 * monitor while the queue is empty. An IOException from the channel posts a ConnectionLostHandler
 * to the sink and ends the loop. After shutdown the loop stops and onPacket drops further packets.
 */
package est.connection;

import android.util.Log;

import est.connection.callback.ConnectionChannel;
import est.connection.callback.ConnectionListener;
import est.connection.callback.PacketListener;
import est.connection.data.ConnectionLostHandler;
import est.connection.data.Packet;

import java.io.IOException;
import java.util.LinkedList;

public class SocketWriter extends Thread implements PacketListener {

    public boolean running = true;

    private ConnectionChannel transport;
    private ConnectionListener sink;

    private LinkedList<Packet> queue = new LinkedList<>();


    SocketWriter(ConnectionChannel transport, ConnectionListener sink) {
        this.transport = transport;
        this.sink = sink;
    }

    @Override
    public void run() {
        super.run();
        // One header buffer is reused for every packet.
        byte[] buffer = new byte[7];

        while (running) {
            Packet packet = null;
            try {
                // Polled under the lock but written outside it, so callers of onPacket are not
                // held up by a slow network write.
                synchronized (this) { try{ packet = queue.poll();} catch(Exception ignored) {} }
                if (packet != null) {
                    packet.header.writeTo(buffer);
                    transport.write(buffer);
                    if (packet.payload!=null) {
                        transport.write(packet.payload);
                    }

                    // The logged size assumes the payload is as long as the header's length field.
                    Log.i("est_conn", "SockWriter " + "wrote " + (packet.header.length + 7)+" bytes");

                }
                else {
                    synchronized (this) {
                        try{
                            // re-check under the lock so a packet queued meanwhile is not missed
                            if (running && queue.isEmpty()) {
                                this.wait();
                            }
                        } catch(Exception ignored) {}
                    }
                }
            } catch(IOException e) {
                Log.e("est_conn", "SockWriter exception "+e.getMessage());
                sink.onHandlerChange(new ConnectionLostHandler());
                break;
            }
        }

        Log.i("est_conn", "SockWriter doInBackground end");
        transport = null;
        sink = null;
    }

    public synchronized void onPacket(Packet packet) {
        // After shutdown packets are dropped silently, yet Connector.sendBytes still returns true.
        if (!running) return;
        queue.add(packet);
        notify();
    }

    public synchronized void shutdown() {
        Log.i("est_conn", "SockWriter stop!");
        running = false;
        // Wakes a waiting loop so it sees running false and ends.
        notify();
    }
}
