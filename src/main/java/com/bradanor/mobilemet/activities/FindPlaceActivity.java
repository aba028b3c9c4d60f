/*
 * Lets the user search for a place by text and hand the chosen one back to the activity that
 * started this one. Typing runs city lookups as a live autocomplete, and the OK button runs an
 * address lookup. Each lookup runs in a GeocodeTask; its onPostExecute fills the results list and
 * may start the next queued lookup. The fields searching, pendingQuery and autoCompleteEnabled,
 * shared by the text watcher, the button and the task, keep typing from starting a new lookup
 * while one is running. Tapping a result saves it in the prefs database and returns it as the
 * activity result.
 */
package com.bradanor.mobilemet.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.activities.places.PlacesChooserActivity;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.bradanor.webapi.BaronTextProducts;
import com.bradanor.webapi.BaronWebConnector;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.JsonParseException;
import com.wsil.android.weather.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class FindPlaceActivity extends AppCompatActivity  {

	/**
	 * CITY comes from typing and ADDRESS from the OK button; doInBackground picks the endpoint and
	 * form field from it.
	 */
	private enum SearchType {
		CITY,
		ADDRESS;
	}

	/**
	 * One row of the results list; ArrayAdapter shows each item through toString, so the row text
	 * is the formatted name.
	 */
	private static class FoundPlace {
		public FoundPlace(String name, double latitude, double longitude, String country) {
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
			this.country = country;
		}

		@Override
		public String toString() {
			return this.name;
		}

		public final String name;
		public final double latitude;
		public final double longitude;
		public final String country;
	}
	private BaronWebConnector webConnector;

	private MyPrefsDatabase prefsDatabase;
	private ArrayAdapter<FoundPlace> resultsAdapter;
	private ProgressBar progressBar;
	private SybeMexApplication weatherApplication;

	/**
	 * Holds the latest text typed while a lookup was running; each keystroke overwrites it, so
	 * only the newest query is run once that lookup ends.
	 */
	private String pendingQuery = null;
	/**
	 * Set by startGeocode and cleared only when onPostExecute accepts a result.
	 */
	private boolean searching = false;
	/**
	 * Cleared by the first OK press and set again only in onCreate; after that, edits start no
	 * lookups and late CITY results are dropped.
	 */
	private boolean autoCompleteEnabled = true;
	private boolean disposed = false;

	/**
	 * Once set, onPostExecute ignores every result, so tasks that finish later leave the views
	 * alone.
	 */
	public void dispose() {
		this.disposed = true;
	}

	// Convenience base class to make anon inner class more concise
	abstract class SearchTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// no code
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// no code
		}

		@Override
		public void afterTextChanged(Editable s) {
			String query = s.toString();

			if (autoCompleteEnabled) {
				// A lookup is already running, so the text is queued rather than starting a second
				// task.
				if (searching) {
					pendingQuery = query;
				} else {
					startGeocode(SearchType.CITY, query);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		weatherApplication = (SybeMexApplication) getApplication();

		super.onCreate(savedInstanceState);

		// Set up front so that leaving by back or up returns no place.
		this.setResult(Activity.RESULT_CANCELED);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setLogo(R.drawable.logo);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setIcon(R.drawable.logo);
		}

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			extras.getInt("cookie");
		}

		setContentView(R.layout.findlocation);

		webConnector = this.weatherApplication.getBaronWebConnector();

		prefsDatabase = this.weatherApplication.getPrefsDatabase();

		// Each row inflates place_found_entry and puts the item's text into its city_entry view.
		resultsAdapter = new ArrayAdapter<>(
			this,
			R.layout.place_found_entry,
			R.id.city_entry);

		ListView resultsView = findViewById(R.id.findPlaceResultsList);
		resultsView.setAdapter(resultsAdapter);

		this.progressBar = findViewById(R.id.progressBar1);

		final EditText entry = findViewById(R.id.entry);

		// This tells the keyboard not to show suggestions.
		entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		entry.addTextChangedListener(new SearchTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
			}
		});

		autoCompleteEnabled = true;

		pendingQuery = null;

		// Because the watcher is already attached, this fires afterTextChanged with an empty
		// query; that CITY task returns null without a request and leaves the list empty.
		entry.setText("");

		Button button = findViewById(R.id.ok);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				InputMethodManager imMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

				imMgr.hideSoftInputFromWindow(entry.getWindowToken(), 0);

				String query = entry.getText().toString();

				// Only the first OK press runs this; clearing searching lets the address lookup
				// start even if a city lookup is still running.
				if (autoCompleteEnabled) {
					// The user has explicitly pressed "OK", cancel any such lookups (e.g., if
					// the user has pressed "OK" after a letter has been added, but before the
					// geocode task has returned)
					autoCompleteEnabled = false;
					searching = false;
				}

				// From the second press on, this is false only while an address lookup is running,
				// so repeated presses are ignored until it ends.
				if (!searching) {
					resultsAdapter.clear();

					progressBar.setVisibility(View.VISIBLE);

					startGeocode(SearchType.ADDRESS, query);
				}
			}
		});

		resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				FoundPlace place = resultsAdapter.getItem(i);

				// The place is stored first so the id that addPlace returns can go back with the
				// result.
				String placeId = prefsDatabase.addPlace(place.name, place.latitude, place.longitude, place.country);

				Intent intent = new Intent();
				intent.putExtra("selectedLocation", new PlacesChooserActivity.PlacesChooserResult(
					placeId,
					place.name,
					place.latitude,
					place.longitude,
					place.country));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen; the method reports every item as handled.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}

		return true;
	}

	void startGeocode(SearchType searchType, String query) {
		// Set before the task starts so that text typed meanwhile is queued in pendingQuery.
		searching = true;
		new GeocodeTask(searchType, query).execute();
	}

	class GeocodeTask extends AsyncTask<Void, Void, BaronTextProducts.GeocodeLookupResult.Entry[]> {
		public GeocodeTask(SearchType searchType, String query) {
			this.searchType = searchType;
			this.query = query;
		}

		protected BaronTextProducts.GeocodeLookupResult.Entry[] doInBackground(Void... none) {
			final String locationAttribute;
			final String subUrl;

			// An empty query sends no request and returns null, which onPostExecute shows as an
			// empty list.
			if(query.length() > 0) {
				if (searchType == SearchType.CITY) {
					locationAttribute = "name";
					subUrl = "reports/geocode/city.json";
				} else {
					locationAttribute = "location";
					subUrl = "reports/geocode/address.json";
				}

				List<NameValuePair> pairs = new ArrayList<>();
				pairs.add(new BasicNameValuePair(locationAttribute, query));

				// Builds a form-encoded body, e.g. the CITY query "St Louis" becomes
				// name=St+Louis.
				String postData = URLEncodedUtils.format(pairs, "UTF-8");

				try {
					BaronTextProducts.GeocodeLookupResult geocodeResult = webConnector.fetchJson(
						subUrl,
						postData,
						BaronTextProducts.GeocodeLookupResult.class);

					if (geocodeResult != null && geocodeResult.geocode != null && geocodeResult.geocode.data != null) {
						return geocodeResult.geocode.data;
					} else {
						Logger.eLog("BaronWx:FindPlace", String.format("Geocode failed: %1$s", query), getApplicationContext());
					}
				} catch (BaronWebConnector.RequestFailedException requestFailedException) {
					if (requestFailedException.invalidAccessKey()) {
						weatherApplication.resetAccessKey(requestFailedException.getAccessKey());
					}
				} catch (IOException exception) {
					Logger.eLog("BaronWx:FindPlace", String.format("Geocode error: %1$s", exception.getMessage()), getApplicationContext());
				} catch (JsonParseException exception) {
					Logger.eLog("BaronWx:FindPlace", String.format("Malformed geocode response: %1$s", exception.getMessage()), getApplicationContext());
				}
			}

			return null;
		}

		protected void onPostExecute(BaronTextProducts.GeocodeLookupResult.Entry[] data) {
			// CITY results that arrive after OK has turned autocomplete off are dropped, so they
			// cannot replace the address results.
			if (!disposed && (searchType != SearchType.CITY || autoCompleteEnabled)) {
				searching = false;
				progressBar.setVisibility(View.GONE);

				resultsAdapter.clear();

				if (data != null) {
					for (BaronTextProducts.GeocodeLookupResult.Entry entry : data) {
						// Entries without a city, a state or exactly two coordinates are skipped.
						if (entry.city != null && entry.state != null && entry.coordinates != null && entry.coordinates.length == 2) {
							String name;

							// The label uses the street when there is one, e.g. "Main St,
							// Springfield, IL"; failing that the postal code, "Springfield, IL
							// 62701"; otherwise only "Springfield, IL".
							if (entry.street != null) {
								name = String.format("%1$s, %2$s, %3$s", entry.street, entry.city, entry.state);
							} else if (entry.postal != null) {
								name = String.format("%1$s, %2$s %3$s", entry.city, entry.state, entry.postal);
							} else {
								name = String.format("%1$s, %2$s", entry.city, entry.state);
							}

							// The coordinates array holds longitude at index 0 and latitude at
							// index 1.
							resultsAdapter.add(new FoundPlace(name, entry.coordinates[1], entry.coordinates[0], entry.country));
						}
					}
				}

				// Runs the text queued during this lookup; it is dropped if OK has turned
				// autocomplete off.
				if (autoCompleteEnabled && pendingQuery != null) {
					startGeocode(SearchType.CITY, pendingQuery);
					pendingQuery = null;
				}
			}
		}

		private final SearchType searchType;
		private final String query;
	}
}
