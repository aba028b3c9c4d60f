/*
 * A SimpleCursorAdapter for the places list that also routes each row's delete button to a
 * PlacesDeleteListener, together with the row's position.
 */
package com.bradanor.mobilemet.activities.places;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;

import com.wsil.android.weather.R;

public class PlacesCursorAdapter extends SimpleCursorAdapter {
	private final PlacesDeleteListener deleteListener;

	@SuppressWarnings("deprecation")
	public PlacesCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, PlacesDeleteListener deleteListener) {
		super(context, layout, cursor, from, to);
		this.deleteListener = deleteListener;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// The click listener is set again on every getView call, so a recycled row reports its
		// current position rather than the one it was first built for. The row layout must contain
		// R.id.delete_button.
		ImageButton button = (ImageButton) v.findViewById(R.id.delete_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteListener.onClick(v, position);
			}
		});
		return v;
	}
}
