/*
 * Keeps the parsed config in one holder. Entries sit in a SparseArray by id for lookups, two
 * option arrays feed the layer picker and its name searches, and the default product's id is kept
 * alongside. The no-argument constructor gives an empty table with version 0 and default -1, so
 * callers can hold a table before any config has been read.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.util.SparseArray;

import com.sybemex.forecastsdk.ui.maps.MapLayerSelectionDialog.MapOverlayOption;

/**
 * The parsed map product config: every entry by id, the options the layer picker lists, and the
 * product the map starts with.
 */
class ProductEntryTable {
    /** The config's timestamp in seconds, or 0 for the empty table. */
    final int version;
    private final SparseArray<MapProductEntry> products;
    private final MapOverlayOption[] overlayOptions;
    private final MapOverlayOption[] severeOptions;
    private final int defaultProductId;

    /** The empty table, used when no config could be read. */
    ProductEntryTable() {
        this(0, new SparseArray<MapProductEntry>(), new MapOverlayOption[0], new MapOverlayOption[0], -1);
    }

    ProductEntryTable(int version, SparseArray<MapProductEntry> products, MapOverlayOption[] overlayOptions,
                      MapOverlayOption[] severeOptions, int defaultProductId) {
        this.version = version;
        this.products = products;
        this.overlayOptions = overlayOptions;
        this.severeOptions = severeOptions;
        this.defaultProductId = defaultProductId;
    }

    /** The entry with the id; null if there is none. */
    MapProductEntry get(int id) {
        // SparseArray.get returns null for an absent key, which is how a missing id gives null.
        return products.get(id);
    }

    /** The id of the primary overlay with the display name; -1 if there is none. */
    int findOverlay(String name) {
        return find(overlayOptions, name);
    }

    /** The id of the secondary layer with the display name; -1 if there is none. */
    int findSevere(String name) {
        return find(severeOptions, name);
    }

    /**
     * A linear scan using exact, case-sensitive equals; if two options share a name, the first in
     * array order wins.
     */
    private static int find(MapOverlayOption[] options, String name) {
        for (MapOverlayOption option : options) {
            if (option.displayName.equals(name)) {
                return option.id;
            }
        }
        return -1;
    }

    /** The display name of the entry with the id; null if there is none. */
    String getProductName(int id) {
        MapProductEntry entry = products.get(id);
        return entry == null ? null : entry.displayName;
    }

    /**
     * Returns the table's own array, not a copy, so writing into it changes what later callers
     * see.
     */
    MapOverlayOption[] getOverlayOptions() {
        return overlayOptions;
    }

    MapOverlayOption[] getSevereOptions() {
        return severeOptions;
    }

    /** The id of the config's default primary product; -1 in the empty table. */
    int getDefaultProductId() {
        return defaultProductId;
    }
}
