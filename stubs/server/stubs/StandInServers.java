// Stand-in for the taxi service's servers (tests and the start only): one HTTP server on 127.0.0.1 that every
// HTTP stand-in registers its paths on, and the server setting (est.server) pointed at it.
package stubs;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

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
        HttpServer http = new SamePortServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        http.setExecutor(Executors.newCachedThreadPool());
        StandInServers servers = new StandInServers(http);
        servers.socket = new SocketStandIn();
        servers.auth = new AuthStandIn(http);
        servers.localApi = LocalApiStandIn.register(http, servers.socket);
        TileStandIn.register(http);
        servers.auth.setSocketServer("127.0.0.1", servers.socket.port);
        servers.auth.defaultTaxiOf = servers.socket::defaultTaxi;
        http.start();
        System.setProperty(est.connection.ServerSetting.PROPERTY, servers.url);
        return servers;
    }

    /** The servers go down: their ports refuse connections and the open ones are closed. Their state is kept. */
    public void down() {
        ((SamePortServer) http).server.stop(0);
        socket.stop();
    }

    /** The servers come back on the same ports, with the state they had. */
    public void up() throws IOException {
        ((SamePortServer) http).reopen();
        socket.listen();
    }

    /** The HTTP requests the stand-ins are answering now. */
    public int inFlight() {
        return ((SamePortServer) http).inFlight.get();
    }

    public void stop() {
        http.stop(0);
        socket.stop();
        System.clearProperty(est.connection.ServerSetting.PROPERTY);
    }

    /** The HttpServer the stand-ins register on: it keeps their handlers so that up() serves them again on the same port. */
    private static final class SamePortServer extends HttpServer {
        private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
        private final AtomicInteger inFlight = new AtomicInteger();
        private HttpServer server;

        SamePortServer(HttpServer server) {
            this.server = server;
        }

        void reopen() throws IOException {
            HttpServer again = HttpServer.create(server.getAddress(), 0);
            again.setExecutor(server.getExecutor());
            handlers.forEach(again::createContext);
            again.start();
            server = again;
        }

        @Override
        public HttpContext createContext(String path, HttpHandler handler) {
            HttpHandler counted = exchange -> {
                inFlight.incrementAndGet();
                try {
                    handler.handle(exchange);
                } finally {
                    inFlight.decrementAndGet();
                }
            };
            handlers.put(path, counted);
            return server.createContext(path, counted);
        }

        @Override
        public HttpContext createContext(String path) {
            throw new UnsupportedOperationException("the stand-ins register their handlers with their paths");
        }

        @Override
        public void bind(InetSocketAddress addr, int backlog) throws IOException {
            server.bind(addr, backlog);
        }

        @Override
        public void start() {
            server.start();
        }

        @Override
        public void setExecutor(Executor executor) {
            server.setExecutor(executor);
        }

        @Override
        public Executor getExecutor() {
            return server.getExecutor();
        }

        @Override
        public void stop(int delay) {
            server.stop(delay);
        }

        @Override
        public void removeContext(String path) {
            handlers.remove(path);
            server.removeContext(path);
        }

        @Override
        public void removeContext(HttpContext context) {
            removeContext(context.getPath());
        }

        @Override
        public InetSocketAddress getAddress() {
            return server.getAddress();
        }
    }
}
