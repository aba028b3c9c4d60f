package com.bradanor.mobilemet.activities.places;

import android.view.View;

/**
 * Hears the delete button of a row in the saved places list.
 */
public interface PlacesDeleteListener {
    /** The delete button of the row at the position was tapped. */
    void onClick(View view, int position);
}
