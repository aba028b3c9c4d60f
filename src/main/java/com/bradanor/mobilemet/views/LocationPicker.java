/*
 * Activity that lets the user choose a point, either by tapping a map or by searching for an
 * address, and returns it as integer microdegrees in the result intent. The starting point comes
 * from "lat"/"lon" extras in the same units, and 0,0 is treated as "nothing chosen". An address
 * search runs as a GeocodeTask on a background thread, and its result is applied on the UI thread
 * through setLocation, which replaces the single marker and animates the camera. OK and back both
 * return the current choice, while Cancel always cancels. The map's lifecycle callbacks are
 * forwarded only when the map was initialised.
 */
package com.bradanor.mobilemet.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.webapi.BaronTextProducts;
import com.bradanor.webapi.BaronWebConnector;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.utils.Logger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonParseException;
import com.wsil.android.weather.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class LocationPicker extends Activity {
    private GoogleMap map;
    private MapView mapView = null;
    private EditText addressField;
    /**
     * Degrees multiplied by 1e6 and truncated, e.g. 38.627 becomes 38627000; 0,0 means no
     * selection.
     */
    private int lat = 0, lon = 0;
    private SybeMexApplication app = null;
    private BaronWebConnector webConnector;
    /**
     * Blocks overlapping geocode requests; set in search and cleared in GeocodeTask.onPostExecute.
     */
    private boolean searching = false;
    /**
     * At most one marker is shown; each new pick removes the previous one.
     */
    private Marker marker = null;
    private ProgressBar progressBar;

    /**
     * Ignored while a search is running or when the text is empty. The keyword match is
     * case-insensitive and sets a fixed point without any request.
     */
    private void search(String address) {
        if (address.equalsIgnoreCase("xenu") && !searching) {
            setLocation(42, -134);
        } else if (address.length() > 0 && !searching) {
            searching = true;
            progressBar.setVisibility(View.VISIBLE);

            new GeocodeTask(address).execute();
        }
    }

    private void onCancel() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Exactly 0,0 is reported as RESULT_CANCELED, so a point at that coordinate cannot be
     * returned.
     */
    private void onOK() {
        if (lat == 0 && lon == 0) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        } else {
            Intent data = new Intent();

            data.putExtra("lat", this.lat);
            data.putExtra("lon", this.lon);

            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns the current selection like OK, rather than cancelling.
        onOK();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.app = (SybeMexApplication) this.getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_picker);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra defaults to 0, which means no initial selection.
            lat = intent.getIntExtra("lat", 0);
            lon = intent.getIntExtra("lon", 0);
        } else {
            lat = lon = 0;
        }

        // Used later by GeocodeTask on its background thread.
        webConnector = app.getBaronWebConnector();
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        addressField = (EditText) this.findViewById(R.id.addressField);

        ((Button) this.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOK();
            }
        });

        ((Button) this.findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCancel();
            }
        });

        ((Button) this.findViewById(R.id.findButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String address = addressField.getText().toString();

                // Empty input neither hides the keyboard nor searches.
                if (address.length() > 0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(addressField.getWindowToken(), 0);

                    search(address);
                }
            }
        });

        int errorCode = MapsInitializer.initialize(this);
        // On failure the message dialog is shown and mapView stays null, which is why every
        // lifecycle forward checks for null.
        if (errorCode != ConnectionResult.SUCCESS) {
            this.showDialog(1);
        } else {
            mapView = (MapView) findViewById(R.id.map1);
            // MapView needs the activity's lifecycle forwarded to it, starting here with the saved
            // state.
            mapView.onCreate(savedInstanceState);

            mapView.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;

                    if (map == null) {
                        showDialog(1);
                    } else {
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                // Same microdegree truncation as setLocation; e.g. a tap at
                                // -90.198 stores -90198000.
                                lat = (int) (latLng.latitude * 1e6);
                                lon = (int) (latLng.longitude * 1e6);

                                if (marker != null)
                                    marker.remove();

                                // Hue 120 gives the green default marker used throughout this
                                // screen.
                                marker = map.addMarker(new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.defaultMarker(120.0f))
                                        .position(latLng));
                            }
                        });

                        // With no selection the camera shows a wide view at zoom 3; otherwise the
                        // stored microdegrees are converted back (38627000 becomes 38.627) and
                        // marked at zoom 15.
                        if (lat == 0 && lon == 0) {
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(new LatLng(40.000000, -95.000000))
                                    .zoom(3.0f)
                                    .build();

                            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        } else {
                            LatLng latLng = new LatLng(lat * 1e-6, lon * 1e-6);

                            marker = map.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.defaultMarker(120.0f))
                                    .position(latLng));

                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(latLng)
                                    .zoom(15.0f)
                                    .build();

                            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    }
                }
            });

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 1 is the Play Services unavailable message; any other id returns null.
        if (id == 1)
            return Util.createMessageDialog(this, R.string.googlePlayNotAvailable, R.string.googlePlayNotAvailableDetails);

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mapView != null)
            mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mapView != null)
            mapView.onResume();

        Util.logPageView(getApplicationContext(), this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Analytics session opened here and closed in onStop, so the two stay paired.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /**
     * Stores the point in microdegrees, replaces the marker and animates the camera. It uses map,
     * so it requires the map to be ready.
     */
    private void setLocation(double latitude, double longitude) {
        lat = (int)(latitude * 1e6);
        lon = (int)(longitude * 1e6);

        LatLng latLng = new LatLng(latitude, longitude);

        if (marker != null)
            marker.remove();

        marker = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.defaultMarker(120.0f))
                .position(latLng));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(15.0f)
                .build();

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Inner task that reads the activity's webConnector and app off the UI thread; its results are
     * applied in onPostExecute.
     */
    class GeocodeTask extends AsyncTask<Void, Void, BaronTextProducts.GeocodeLookupResult.Entry> {
        private final String query;

        public GeocodeTask(String addressQuery) {
            this.query = addressQuery;
        }

        @Override
        protected BaronTextProducts.GeocodeLookupResult.Entry doInBackground(Void... params) {
            if (query.length() > 0) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("location", query));

                // Builds a form-encoded query string with a single "location" parameter.
                String paramString = URLEncodedUtils.format(nameValuePairs, "UTF-8");

                try {
                    BaronTextProducts.GeocodeLookupResult geocodeResult = webConnector.<BaronTextProducts.GeocodeLookupResult>fetchJson("reports/geocode/address.json", paramString, BaronTextProducts.GeocodeLookupResult.class);

                    // Only the first match is used; an empty or partial response is logged and
                    // yields null.
                    if (geocodeResult != null && geocodeResult.geocode != null && geocodeResult.geocode.data != null && geocodeResult.geocode.data.length > 0)
                        return geocodeResult.geocode.data[0];
                    else
                        Logger.eLog("BaronWx:AlertLoc", String.format("Geocode failed: %1$s", query), ApplicationContextManager.getInstance().getAppContext());
                } catch (BaronWebConnector.RequestFailedException err) {
                    // An invalid access key is passed back to the application to be reset; other
                    // request failures just end with null.
                    if (err.invalidAccessKey())
                        app.resetAccessKey(err.getAccessKey());
                } catch (IOException err) {
                    Logger.eLog("BaronWx:AlertLoc", String.format("Geocode error: %1$s", err.getMessage()), ApplicationContextManager.getInstance().getAppContext());
                } catch (JsonParseException err) {
                    Logger.eLog("BaronWx:AlertLoc", String.format("Malformed geocode response: %1$s", err.getMessage()), ApplicationContextManager.getInstance().getAppContext());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(BaronTextProducts.GeocodeLookupResult.Entry entry) {
            // Cleared whether or not a location was found, so a new search can start.
            searching = false;
            progressBar.setVisibility(View.GONE);

            // Coordinates are ordered longitude then latitude, so index 1 is passed as latitude;
            // any other array length is ignored.
            if (entry != null && entry.coordinates != null && entry.coordinates.length == 2)
                setLocation(entry.coordinates[1], entry.coordinates[0]);
        }
    }
}
