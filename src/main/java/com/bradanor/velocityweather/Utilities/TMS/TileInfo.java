/*
 * Describes one Web Mercator map tile in three ways: by its x, y and zoom indices, by its
 * north-west and south-east corner coordinates, and by the screen rectangle those corners cover. A
 * tile can be built from a LatLng, which is converted to tile indices, or straight from indices.
 * Both constructors derive the corners with the two private conversion helpers and project them
 * through the map Projection they are given, so rect only holds for the camera position at
 * construction time.
 */
package com.bradanor.velocityweather.Utilities.TMS;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class TileInfo {
    // Tile coordinates to degrees (Web Mercator tile scheme)

    private double tileXToLongitude(int x, int z) {
        // The left edge of column x. At zoom 1, x = 2 gives 2 / 2 × 360 − 180 = 180.
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    private double tileYToLatitude(final int y, final int z) {
        // Inverse Mercator for the top edge of row y; rows grow southward. At zoom 1, y = 1 gives
        // n = 0, which is 0°, and y = 2 gives n = −π, which is about −85.05°.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    //******************************************************************************************************************
    // PUBLIC FIELDS
    //******************************************************************************************************************
    public final int zoom;
    public final int x;
    public final int y;

    public final LatLng nw;
    public final LatLng se;

    public final Rect rect;

    //******************************************************************************************************************
    // CONSTRUCTORS
    //******************************************************************************************************************
    public TileInfo(Projection projection, LatLng pos, final int zoom) {
        this.zoom  = zoom;

        // The longitude is scaled onto 2^zoom columns and floored. At zoom 1, longitude 0 gives
        // 180 / 360 × 2 = 1, so x = 1.
        x = (int)(Math.floor((pos.longitude + 180.0) / 360.0 * (1 << zoom)));
        // Forward Mercator for the row index. At zoom 1, latitude 0 gives log(0 + 1) = 0 and (1 −
        // 0) / 2 × 2 = 1, so y = 1.
        y = (int)(Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(pos.latitude)) +
                1.0 / Math.cos(Math.toRadians(pos.latitude))) / Math.PI) / 2.0 * (1 << zoom)));

        nw = new LatLng(tileYToLatitude(y, zoom), tileXToLongitude(x, zoom));
        Point nwPoint = projection.toScreenLocation(nw);

        // The south-east corner is the north-west corner of the next tile diagonally. Tile (1, 1)
        // at zoom 1 spans from (0, 0) to about (−85.05, 180).
        se = new LatLng(tileYToLatitude(y + 1, zoom), tileXToLongitude(x + 1, zoom));
        Point sePoint = projection.toScreenLocation(se);

        // Screen coordinates from the projection. Since y grows downward on screen, the north-west
        // point gives the left and top edges of the rectangle.
        rect = new Rect(nwPoint.x, nwPoint.y, sePoint.x, sePoint.y);
    }

    /**
     * Skips the geographic-to-index step; x and y are used as given, with no range check against
     * 2^zoom.
     */
    public TileInfo(Projection projection, final int x, final int y, final int zoom) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;

        nw = new LatLng(tileYToLatitude(y, zoom), tileXToLongitude(x, zoom));
        Point nwPoint = projection.toScreenLocation(nw);

        se = new LatLng(tileYToLatitude(y + 1, zoom), tileXToLongitude(x + 1, zoom));
        Point sePoint = projection.toScreenLocation(se);

        rect = new Rect(nwPoint.x, nwPoint.y, sePoint.x, sePoint.y);
    }

    //******************************************************************************************************************
    // PUBLIC METHODS
    //******************************************************************************************************************
    @Override
    public String toString() {
        return "[x = " + x + "] [y = " + y + "] [zoom = " + zoom + "]";
    }
}
