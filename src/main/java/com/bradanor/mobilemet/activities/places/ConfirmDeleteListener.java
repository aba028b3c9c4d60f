package com.bradanor.mobilemet.activities.places;

import android.app.Dialog;
import android.view.View;

class ConfirmDeleteListener implements View.OnClickListener {
	final PlacesChooserActivity activity;
	final Dialog dialog;

	ConfirmDeleteListener(PlacesChooserActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Dismisses first, then deletes the place at the position stored when the row's delete
		// button was tapped.
		dialog.dismiss();
		activity.deletePlace(activity.deletePosition);
	}
}
