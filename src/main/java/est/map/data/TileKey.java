package est.map.data;

/** A tile of a tile source: its zoom level and column (x) and row (y) at that level. */
public class TileKey {
    private final int zoom;
    private int x;
    private int y;

    public TileKey(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getZoom() {
        return zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TileKey)) return false;
        TileKey k = (TileKey) o;
        return zoom == k.zoom && x == k.x && y == k.y;
    }

    @Override
    public int hashCode() {
        return (zoom * 31 + x) * 31 + y;
    }

    @Override
    public String toString() {
        return zoom + "/" + x + "/" + y;
    }
}
