/*
 * Configures SphericalMercatorSource with the Topo name, PNG tiles and three OpenTopoMap tile
 * hosts.
 */
package est.map.source;

public class TopoTileSource extends SphericalMercatorSource {
    public TopoTileSource() {
        super("Topo", "OpenTopoMap", 2, 17, ".png",
                "http://a.tile.opentopomap.org/",
                "http://b.tile.opentopomap.org/",
                "http://c.tile.opentopomap.org/");
    }
}
