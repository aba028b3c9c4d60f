/*
 * Shows a read-only text page: the "caption" extra becomes the title and the "text" extra fills
 * the body view, and up closes the screen.
 */
package com.bradanor.mobilemet.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.wsil.android.weather.R;

public class PlainTextActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.plain_text_view);

		Bundle extras = getIntent().getExtras();

		// The starting intent must carry extras; getExtras returns null otherwise and this line
		// throws.
		String headerText = extras.getString("caption");
		String bodyText = extras.getString("text");

		setTitle(headerText);

		TextView textView = findViewById(R.id.bodyText);
		textView.setText(bodyText);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setIcon(R.drawable.logo);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen; every menu item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}

		return true;
	}
}
