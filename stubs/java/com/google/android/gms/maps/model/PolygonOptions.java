/*
 * Stand-in for Google Play services maps' PolygonOptions (its host, the Google Play services app, is not on
 * this machine). Only the members this project calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();
    int strokeColor = 0xFF000000;
    int fillColor;
    float strokeWidth = 10;
    float zIndex;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> morePoints) {
        for (LatLng point : morePoints) {
            points.add(point);
        }
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }
}
