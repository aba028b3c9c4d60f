package com.bradanor.mobilemet.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.views.weather.WeatherWidget;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.wsil.android.weather.R;

/**
 * The weather widget's configure activity: the user picks one of the saved places or the current
 * location, and WeatherWidget is told to show it. The home screen opens it with the id of a widget
 * just placed; the widget's config button opens it with "isUpdate" to change the place.
 */
public class WidgetConfigActivity extends AppCompatActivity {

    private int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean isUpdate;
    /** Shows the saved places in the order of MyPrefsDatabase.getPlaces: _id, name, lat, lon, country. */
    private SimpleCursorAdapter placesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        widgetID = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        isUpdate = getIntent().getBooleanExtra("isUpdate", false);
        // Leaving without a choice cancels, so the home screen drops a widget just placed.
        setResult(RESULT_CANCELED, resultIntent());
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        setContentView(R.layout.widget_config);
        setTitle(R.string.widgetConfigTitle);

        findViewById(R.id.widgetUseCurrent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useCurrentLocation();
            }
        });

        placesAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
                ((SybeMexApplication) getApplication()).getPrefsDatabase().getPlaces(),
                new String[] {"name"}, new int[] {android.R.id.text1}, 0);
        ListView placesList = findViewById(R.id.widgetPlacesList);
        placesList.setAdapter(placesAdapter);
        placesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor place = (Cursor) placesAdapter.getItem(position);
                choose(place.getString(0), place.getDouble(2), place.getDouble(3), place.getString(1));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (placesAdapter != null) {
            // Closes the places cursor.
            placesAdapter.changeCursor(null);
        }
    }

    /**
     * The current location has no place id. Its name and coordinates are the device location's
     * when it is known; the widget follows the device from then on.
     */
    private void useCurrentLocation() {
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
        if (device != null && device.getActualName() != null) {
            choose("", device.getLatitude(), device.getLongitude(), device.getActualName());
        } else {
            choose("", 0, 0, getString(R.string.widgetCurrentLocation));
        }
    }

    /** Tells WeatherWidget the widget's place and hands the widget back to the home screen. */
    private void choose(String placeID, double lat, double lon, String name) {
        Intent intent = new Intent(this, WeatherWidget.class);
        intent.setAction(isUpdate ? "WeatherWidgetUpdateLocation" : "WeatherWidgetAddLocation");
        intent.putExtra("widgetID", widgetID);
        intent.putExtra("placeID", placeID);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("name", name);
        sendBroadcast(intent);

        setResult(RESULT_OK, resultIntent());
        finish();
    }

    private Intent resultIntent() {
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
    }
}
