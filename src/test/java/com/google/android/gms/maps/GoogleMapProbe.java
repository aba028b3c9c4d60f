/*
 * Gives tests a public way into the map's package-private state and actions: it builds a map with
 * a set viewport, reads the camera target, the markers and the shapes, fires an info-window tap,
 * and reads any private field by reflection. Its methods reach the map's fields directly because
 * the class sits in the map's own package, and it keeps no state of its own.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reaches the package-private parts of the stand-in map, for tests.
 */
public final class GoogleMapProbe {
    private GoogleMapProbe() {
    }

    /** A map whose viewport has the size, as a laid-out MapView gives it. */
    public static GoogleMap newMap(float density, int width, int height) {
        // The map is handed back only after its viewport is set, so a caller never gets one
        // without a size.
        GoogleMap map = new GoogleMap(density);
        map.setViewport(width, height);
        return map;
    }

    /** Where the camera points. */
    public static LatLng target(GoogleMap map) {
        return map.camera.target;
    }

    /**
     * What a marker or overlay keeps for the drawing only (its snippet, its transparency, or
     * through its options its rotation): the field at the end of the path of field names.
     */
    public static Object kept(Object item, String... path) throws ReflectiveOperationException {
        // Each name is looked up with getDeclaredField on the runtime class of the object reached
        // so far. A field declared only in a superclass is therefore not found and throws
        // NoSuchFieldException. An empty path returns the item unchanged.
        for (String name : path) {
            Field field = item.getClass().getDeclaredField(name);
            field.setAccessible(true);
            item = field.get(item);
        }
        return item;
    }

    public static List<Marker> markers(GoogleMap map) {
        // The list is a copy, so a test can change it without touching the map's markers, and
        // later changes to the map do not show in it.
        return new ArrayList<>(map.markers);
    }

    /** The titles of the markers on the map. */
    public static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.markers) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The shapes of the type on the map: Polygon or Polyline. */
    public static <T> List<T> shapes(GoogleMap map, Class<T> type) {
        List<T> shapes = new ArrayList<>();
        // Shapes of other types are skipped, so asking for Polygon leaves out every Polyline.
        for (Object shape : map.shapes) {
            if (type.isInstance(shape)) {
                shapes.add(type.cast(shape));
            }
        }
        return shapes;
    }

    /** A tap on the marker's info window. */
    public static void tapInfoWindow(GoogleMap map, Marker marker) {
        map.tapInfoWindow(marker);
    }
}
