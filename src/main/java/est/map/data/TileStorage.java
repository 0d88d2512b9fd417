package est.map.data;

import android.os.Environment;

import java.io.File;

/** The folder of the tile file cache: each source's tiles lie under it at TileSource.getTilePath(key) + ".tile". */
public class TileStorage {
    public static File directory = new File(Environment.getExternalStorageDirectory(), "estmap");
}
