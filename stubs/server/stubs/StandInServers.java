// Stand-in for the taxi service's servers (tests and the start only): one HTTP server on 127.0.0.1 that every
// HTTP stand-in registers its paths on, and the server setting (est.server) pointed at it.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StandInServers {
    public final HttpServer http;
    public final String url;
    public AuthStandIn auth;
    public SocketStandIn socket;
    public LocalApiStandIn localApi;

    private StandInServers(HttpServer http) {
        this.http = http;
        this.url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the stand-ins on free ports and points the server setting at them. */
    public static StandInServers start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        StandInServers servers = new StandInServers(http);
        servers.socket = new SocketStandIn();
        servers.auth = new AuthStandIn(http);
        servers.localApi = LocalApiStandIn.register(http, servers.socket);
        TileStandIn.register(http);
        servers.auth.setSocketServer("127.0.0.1", servers.socket.port);
        http.start();
        System.setProperty(est.connection.ServerSetting.PROPERTY, servers.url);
        return servers;
    }

    public void stop() {
        http.stop(0);
        socket.stop();
        System.clearProperty(est.connection.ServerSetting.PROPERTY);
    }
}
