/*
 * Stand-in for Google Play services maps' Tile (its host, the Google Play services app, is not on
 * this machine). Only the members this project calls.
 */
package com.google.android.gms.maps.model;

/** One tile's image: its size in pixels and its encoded bytes. */
public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
