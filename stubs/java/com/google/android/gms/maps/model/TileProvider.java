/*
 * Stand-in for Google Play services maps' TileProvider (its host, the Google Play services app, is not on
 * this machine). Only the members this project calls.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** A tile that has no image. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /** The tile at x, y of zoom, or NO_TILE; null when it can't be had now. */
    Tile getTile(int x, int y, int zoom);
}
