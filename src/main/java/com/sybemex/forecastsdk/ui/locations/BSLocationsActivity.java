/*
 * Manages the favourite locations on one screen. Each resume reloads the favourites from
 * BSFavLocManager into a list that the adapter shows directly. A search sends the trimmed term to
 * BaronForecast, keeps only results with a two-number coordinate pair, and lists them as "City,
 * ST"; tapping a result stores it as a favourite and clears the search. Tapping a favourite makes
 * it the selected location and closes the screen, and a long press asks before deleting it.
 */
package com.sybemex.forecastsdk.ui.locations;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The favourite locations, each with its nickname and actual name. A search adds a place; a tap
 * selects a location and closes the screen; a long press deletes one after asking.
 */
public class BSLocationsActivity extends BaseActivity {
    private static final String TAG = "BSLocations";

    /**
     * Backs FavouritesAdapter directly, so it is changed in place and each change is followed by
     * notifyDataSetChanged rather than the list being replaced.
     */
    private final List<BSLocationModel> favourites = new ArrayList<>();
    /**
     * Kept index-aligned with placeNames: a tap on row n of the results adds places.get(n), so the
     * two lists are always cleared and filled together.
     */
    private final List<JSONObject> places = new ArrayList<>();
    private final List<String> placeNames = new ArrayList<>();
    private FavouritesAdapter favouritesAdapter;
    private ArrayAdapter<String> placesAdapter;
    private EditText searchBox;
    private Button searchButton;
    private ProgressBar progress;
    private ListView placesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bslocations_title);
        setContentView(R.layout.activity_bslocations);

        searchBox = findViewById(R.id.bslocations_search);
        // Only the keyboard's search action starts a search; other editor actions return false so
        // their default handling still runs.
        searchBox.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
        searchButton = findViewById(R.id.bslocations_search_button);
        searchButton.setOnClickListener(view -> search());
        progress = findViewById(R.id.bslocations_progress);

        placesList = findViewById(R.id.bslocations_results);
        placesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, placeNames);
        placesList.setAdapter(placesAdapter);
        placesList.setOnItemClickListener((parent, row, position, id) -> add(places.get(position)));

        ListView favouritesList = findViewById(R.id.bslocations_list);
        favouritesAdapter = new FavouritesAdapter(this);
        favouritesList.setAdapter(favouritesAdapter);
        favouritesList.setEmptyView(findViewById(R.id.bslocations_empty));
        favouritesList.setOnItemClickListener((parent, row, position, id) -> select(favourites.get(position)));
        // Returning true consumes the long press, so the tap listener does not also select the
        // location.
        favouritesList.setOnItemLongClickListener((parent, row, position, id) -> {
            confirmDelete(favourites.get(position));
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate means changes made while another screen was on
        // top show up when this one returns.
        showFavourites();
    }

    private void showFavourites() {
        favourites.clear();
        favourites.addAll(BSFavLocManager.getInstance().getLocations());
        favouritesAdapter.notifyDataSetChanged();
    }

    // ---SEARCH---

    private void search() {
        final String term = searchBox.getText().toString().trim();
        if (term.isEmpty()) {
            return;
        }
        // The button stays disabled while a request is in flight, and both callbacks enable it
        // again.
        searchButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        BaronForecast.getInstance().searchLocations(term, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // The reply can arrive after the screen has gone, and its views are then left
                // alone.
                if (isDestroyed()) {
                    return;
                }
                searchButton.setEnabled(true);
                progress.setVisibility(View.GONE);
                // A null reply, or one without geocode.data, reaches showPlaces as null, which
                // lists nothing and shows the no-places message.
                JSONObject geocode = json == null ? null : json.optJSONObject("geocode");
                showPlaces(term, geocode == null ? null : geocode.optJSONArray("data"));
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                // The failure is logged before the destroyed check, so it is recorded even when no
                // screen is left to show the toast.
                Logger.eLog(TAG, "Searching for " + term + " failed: " + throwable.getMessage(), getApplicationContext());
                if (isDestroyed()) {
                    return;
                }
                searchButton.setEnabled(true);
                progress.setVisibility(View.GONE);
                Toast.makeText(BSLocationsActivity.this, R.string.bslocations_search_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lists the places found, each with coordinates [lon, lat], as "City, ST".
     */
    private void showPlaces(String term, @Nullable JSONArray data) {
        places.clear();
        placeNames.clear();
        // The null check on data sits in the loop condition, so null data behaves like an empty
        // array.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject place = data.optJSONObject(i);
            JSONArray coordinates = place == null ? null : place.optJSONArray("coordinates");
            // Only entries with exactly two coordinates are kept, which lets add read both indexes
            // without checking them.
            if (coordinates != null && coordinates.length() == 2) {
                places.add(place);
                placeNames.add(actualName(place));
            }
        }
        placesAdapter.notifyDataSetChanged();
        placesList.setVisibility(places.isEmpty() ? View.GONE : View.VISIBLE);
        if (places.isEmpty()) {
            Toast.makeText(this, getString(R.string.bslocations_no_places, term), Toast.LENGTH_LONG).show();
        }
    }

    private static String actualName(JSONObject place) {
        String city = place.optString("city");
        String state = place.optString("state");
        // optString gives an empty string for a missing key, so city "Tulsa" with state "OK" gives
        // "Tulsa, OK", and with no state gives just "Tulsa".
        return state.isEmpty() ? city : city + ", " + state;
    }

    /**
     * Adds the place as a favourite, nicknamed by its city.
     */
    private void add(JSONObject place) {
        // The pair is [lon, lat], so index 1 becomes the latitude: [-95.99, 36.15] gives
        // LatLng(36.15, -95.99).
        JSONArray coordinates = place.optJSONArray("coordinates");
        BSFavoriteLocationModel location = new BSFavoriteLocationModel(
                new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)),
                place.optString("city"), null, actualName(place));
        BSFavLocManager.getInstance().addLocation(location);
        // The results, the results list and the search box are then cleared, so the screen shows
        // only the favourites, which are reloaded to include the new one.
        places.clear();
        placeNames.clear();
        placesAdapter.notifyDataSetChanged();
        placesList.setVisibility(View.GONE);
        searchBox.setText("");
        showFavourites();
    }

    // ---FAVOURITES---

    private void select(BSLocationModel location) {
        // Only the uuid is passed to BSActiveLocationManager; finish then closes this screen.
        BSActiveLocationManager.getInstance().setSelectedLocation(location.getUuid());
        finish();
    }

    private void confirmDelete(final BSLocationModel location) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.bslocations_confirm_delete, name(location)))
                .setPositiveButton(R.string.bslocations_delete, (dialog, which) -> {
                    // Deleting and then reloading keeps the list in step with the manager; Cancel
                    // has a null listener and only closes the dialog.
                    BSFavLocManager.getInstance().deleteLocation(location.getUuid());
                    showFavourites();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A favourite with no nickname is shown, and named in the delete prompt, by its actual name.
     */
    private static String name(BSLocationModel location) {
        return location.getNickName() != null ? location.getNickName() : location.getActualName();
    }

    /**
     * A row per favourite: its nickname over its actual name.
     */
    private class FavouritesAdapter extends ArrayAdapter<BSLocationModel> {
        FavouritesAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, favourites);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The parent fills text1 with the item's toString; both lines are then overwritten
            // with the name from name() and the actual name.
            View row = super.getView(position, convertView, parent);
            BSLocationModel location = getItem(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(name(location));
            ((TextView) row.findViewById(android.R.id.text2)).setText(location.getActualName());
            return row;
        }
    }
}
