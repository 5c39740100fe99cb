package com.teltania.android.app_core.map;

import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * The app's own map tiles: 256 px PNG tiles for zoom 4 to 19, at {base}/{zoom}/{x}/{y}.png.
 */
public class KdMapTileSource extends XYTileSource {
    public KdMapTileSource() {
        super("KdMap", 4, 19, 256, ".png", new String[]{"http://static.appsite.example/maptiles/"});
    }
}
