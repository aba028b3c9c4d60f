/*
 * Typed list of storm histories with a lookup by name; the empty constructor starts a list to
 * fill, and the other wraps a parsed one.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIList;

/**
 * The storm histories of one report.
 */
public final class TropicalHistoryArray extends APIList<TropicalHistory> {
    public TropicalHistoryArray() {
        super();
    }

    public TropicalHistoryArray(@NonNull APIList<TropicalHistory> list) {
        super(list);
    }

    /**
     * Returns the history of the storm with that name, or null when there is none.
     */
    @Nullable
    public TropicalHistory getTropicalHistory(String name) {
        // Stops at the first match, so when two histories share a name, the later one is never
        // returned.
        for (TropicalHistory history : items) {
            if (history.name.equals(name)) {
                return history;
            }
        }
        return null;
    }
}
