// Stand-in for the map tile servers (OSM/Topo "/z/x/y.png", Google "/kh/v=..&x=&y=&z=", Yandex "/tiles?x=&y=&z="),
// for tests and the start only: each tile inside the requested zoom level's grid gets a blank 256x256 PNG drawn
// here; a tile outside the grid, or any other path, gets 404.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class TileStandIn {
    /** Tile requests answered so far (tiles and 404s). */
    public static final AtomicInteger requests = new AtomicInteger();

    private static final Pattern PATH = Pattern.compile("^/(\\d+)/(\\d+)/(\\d+)\\.png$");
    private static final Pattern XYZ = Pattern.compile("[?&]x=(\\d+)&y=(\\d+)&z=(\\d+)");

    private TileStandIn() {
    }

    public static void register(HttpServer http) {
        http.createContext("/", ex -> answer(ex, PATH.matcher(ex.getRequestURI().getPath()), 1, 2, 3));
        http.createContext("/kh/", ex -> answer(ex, XYZ.matcher(ex.getRequestURI().toString()), 3, 1, 2));
        http.createContext("/tiles", ex -> answer(ex, XYZ.matcher(ex.getRequestURI().toString()), 3, 1, 2));
    }

    private static void answer(HttpExchange ex, Matcher m, int zoomGroup, int xGroup, int yGroup) throws IOException {
        requests.incrementAndGet();
        byte[] body = null;
        if (m.find()) {
            int zoom = Integer.parseInt(m.group(zoomGroup));
            long x = Long.parseLong(m.group(xGroup));
            long y = Long.parseLong(m.group(yGroup));
            if (zoom < 31 && x < (1L << zoom) && y < (1L << zoom)) {
                body = blankTile();
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] blankTile() throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
