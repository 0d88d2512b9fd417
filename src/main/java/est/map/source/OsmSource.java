/*
 * OpenStreetMap tile source, zoom 2 to 17, with one server prefix.
 */
package est.map.source;

public class OsmSource extends SphericalMercatorSource {
    public OsmSource() {
        super("OSM", "Mapnik", 2, 17, ".png",
                "http://tile.openstreetmap.org/");
    }
}
