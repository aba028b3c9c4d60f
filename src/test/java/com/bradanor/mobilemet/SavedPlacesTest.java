/*
 * Drives the place-search screen, the saved-places chooser and the map location picker under
 * Robolectric. It checks what each screen hands back to its caller and what ends up in the prefs
 * database. Each test builds its screen fresh and acts on its views as a user would. It then reads
 * the finished activity's result through result(), or the picker's integer extras, and reads the
 * stored rows through saved(). Server-backed steps wait with SdkTestSupport.idleUntil on a visible
 * condition, so the checks run only once the asynchronous search or geocode has filled the list or
 * moved the map.
 */
package com.bradanor.mobilemet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanor.mobilemet.activities.FindPlaceActivity;
import com.bradanor.mobilemet.activities.places.PlacesChooserActivity;
import com.bradanor.mobilemet.activities.places.PlacesChooserActivity.PlacesChooserResult;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.bradanor.mobilemet.views.LocationPicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapProbe;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.wsil.android.weather.R;
import com.wsil.android.weather.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved places, place search and the map location picker, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPlacesTest {
    /**
     * The application's own prefs database; the chooser tests seed it directly with addPlace, and
     * saved() reads it back after the screens have written to it.
     */
    private MyPrefsDatabase prefs;

    @Before
    public void setUp() {
        // Started for every test so the search and geocode requests the screens make have
        // something to answer them.
        TestServer.start();
        // Taken from the running application, so the rows the screens write and the rows the test
        // reads and seeds are in the same store.
        prefs = ((SybeMexApplication) RuntimeEnvironment.getApplication()).getPrefsDatabase();
    }

    @Test
    public void aCitySearchListsTheMatchesAndThePickIsSavedAndReturned() throws Exception {
        FindPlaceActivity activity = Robolectric.setupActivity(FindPlaceActivity.class);
        ListView results = activity.findViewById(R.id.findPlaceResultsList);
        EditText entry = activity.findViewById(R.id.entry);
        // The keyboard is asked for text, without suggestions.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, entry.getInputType());
        entry.setText("Marion");
        // The search runs on its own after the text changes, with no button press; waiting for
        // exactly two rows means both matches have arrived before their order is checked.
        SdkTestSupport.idleUntil(() -> results.getCount() == 2);
        assertEquals("Marion, IL", results.getItemAtPosition(0).toString());
        assertEquals("Marion, OH", results.getItemAtPosition(1).toString());

        // Position 1 is the second row, "Marion, OH", so the checks below prove the returned place
        // is the clicked one and not merely the first match.
        shadowOf(results).performItemClick(1);
        PlacesChooserResult picked = result(activity);
        assertEquals("Marion, OH", picked.name);
        assertEquals(40.5887, picked.lat, 1e-9);
        assertEquals(-83.1285, picked.lon, 1e-9);
        assertEquals("US", picked.country);
        assertFalse(picked.isDeviceLocation());
        // saved() formats each row as "id name", so a single entry built from the returned placeID
        // and name shows the pick was stored once, under the id the result carries.
        assertEquals(List.of(picked.placeID + " Marion, OH"), saved());
    }

    @Test
    public void okSearchesTheAddressAndTheFirstMatchIsSaved() throws Exception {
        FindPlaceActivity activity = Robolectric.setupActivity(FindPlaceActivity.class);
        ListView results = activity.findViewById(R.id.findPlaceResultsList);
        ((EditText) activity.findViewById(R.id.entry)).setText("200 Broadway, Paducah");
        // Unlike the city search above, this search is started by the OK click, and the wait below
        // depends on it.
        activity.findViewById(R.id.ok).performClick();
        SdkTestSupport.idleUntil(() -> results.getCount() > 0);

        shadowOf(results).performItemClick(0);
        PlacesChooserResult picked = result(activity);
        assertEquals("200 Broadway, Paducah, KY", picked.name);
        assertEquals(37.0834, picked.lat, 1e-9);
        assertEquals(List.of(picked.placeID + " 200 Broadway, Paducah, KY"), saved());
    }

    @Test
    public void anAddressNotFoundListsNothingAndLeavingCancels() throws Exception {
        FindPlaceActivity activity = Robolectric.setupActivity(FindPlaceActivity.class);
        View progress = activity.findViewById(R.id.progressBar1);
        ((EditText) activity.findViewById(R.id.entry)).setText("1 Nowhere Lane");
        activity.findViewById(R.id.ok).performClick();
        // Checked straight after the click, before any idling, so the spinner is seen while the
        // request is still open; the wait that follows treats its hiding as the end of the search.
        assertEquals(View.VISIBLE, progress.getVisibility());
        SdkTestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
        // An empty list once the spinner has gone is the not-found outcome.
        assertEquals(0, ((ListView) activity.findViewById(R.id.findPlaceResultsList)).getCount());

        // Leaving with back, having picked nothing, must cancel and store nothing.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void theChooserListsThePlacesAndDeletesOneAfterTheConfirmation() {
        // addPlace returns the new place's id, kept to match both the saved rows and the chooser's
        // result after the other place is deleted.
        String carbondale = prefs.addPlace("Carbondale, IL", 37.7273, -89.2167, "US");
        prefs.addPlace("Paducah, KY", 37.0834, -88.6001, "US");
        PlacesChooserActivity activity = Robolectric.setupActivity(PlacesChooserActivity.class);
        ListView list = activity.findViewById(R.id.cachedLocationsList);
        assertEquals(2, list.getCount());
        // Paducah, added second, sits at position 1, so the chooser lists these two in the order
        // they were added.
        assertEquals("Paducah, KY", row(list, 1).getText().toString());

        // A row view is built straight from the adapter, with a null convertView, so its delete
        // button can be clicked without the list being laid out.
        View paducahRow = list.getAdapter().getView(1, null, list);
        paducahRow.findViewById(R.id.delete_button).performClick();
        // The delete button only asks; nothing is removed until the dialog's button1 is clicked
        // below.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Remove Paducah, KY from list?",
                ((TextView) confirm.findViewById(R.id.delete_confirm_text)).getText().toString());
        confirm.findViewById(R.id.button1).performClick();
        assertFalse(confirm.isShowing());
        // The list and the database both lose Paducah together, leaving Carbondale alone.
        assertEquals(1, list.getCount());
        assertEquals(List.of(carbondale + " Carbondale, IL"), saved());

        // After the delete, position 0 is Carbondale, whose id was kept from addPlace.
        shadowOf(list).performItemClick(0);
        PlacesChooserResult picked = result(activity);
        assertEquals(carbondale, picked.placeID);
        assertEquals(-89.2167, picked.lon, 1e-9);
    }

    @Test
    public void useCurrentReturnsTheDeviceLocation() {
        prefs.addPlace("Carbondale, IL", 37.7273, -89.2167, "US");
        PlacesChooserActivity activity = Robolectric.setupActivity(PlacesChooserActivity.class);
        activity.findViewById(R.id.useCurrent).performClick();
        // With a saved place present, useCurrent still returns a result flagged as the device
        // location and not one of the saved places.
        assertTrue(result(activity).isDeviceLocation());
    }

    @Test
    public void aFoundPlaceIsPassedThroughTheChooser() {
        PlacesChooserActivity activity = Robolectric.setupActivity(PlacesChooserActivity.class);
        activity.findViewById(R.id.enterNewLocation).performClick();
        // enterNewLocation starts FindPlaceActivity for a result; this intent is the request that
        // the reply below is matched to.
        Intent find = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindPlaceActivity.class.getName(), find.getComponent().getClassName());

        // The reply is built here under the same "selectedLocation" key FindPlaceActivity uses, so
        // the chooser is tested alone; result() then shows it passes the place on unchanged.
        Intent found = new Intent().putExtra("selectedLocation",
                new PlacesChooserResult("7", "Marion, IL", 37.7306, -88.9331, "US"));
        shadowOf(activity).receiveResult(find, Activity.RESULT_OK, found);
        assertEquals("Marion, IL", result(activity).name);
    }

    @Test
    public void thePickerReturnsTheTappedPoint() {
        LocationPicker picker = Robolectric.setupActivity(LocationPicker.class);
        // The map arrives through a callback, so it is fetched before anything reads its camera or
        // projection.
        GoogleMap map = map(picker);
        MapView mapView = picker.findViewById(R.id.map1);
        // The view must have a real size, or the point chosen below would collapse to 0,0.
        assertTrue(mapView.getWidth() > 0 && mapView.getHeight() > 0);
        // Started without extras, the map is centred at latitude 40.0.
        assertEquals(40.0, GoogleMapProbe.target(map).latitude, 1e-9);

        // A point a quarter across and a third down, away from the centre, so the result cannot
        // equal the map's starting target by chance; a 480 by 800 view gives (120, 266).
        Point at = new Point(mapView.getWidth() / 4, mapView.getHeight() / 3);
        // Computed from the same projection before the tap, so it is exactly the point the picker
        // should turn the touch into.
        LatLng expected = map.getProjection().fromScreenLocation(at);
        tap(mapView, at);
        picker.findViewById(R.id.okButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent data = shadowOf(picker).getResultIntent();
        // The picker returns coordinates as ints in millionths of a degree; applying the same
        // truncating cast to the expected value lets the check be exact.
        assertEquals((int) (expected.latitude * 1e6), data.getIntExtra("lat", 0));
        assertEquals((int) (expected.longitude * 1e6), data.getIntExtra("lon", 0));
    }

    @Test
    public void anAddressSearchMovesThePointThere() throws Exception {
        LocationPicker picker = Robolectric.setupActivity(LocationPicker.class);
        GoogleMap map = map(picker);
        ((EditText) picker.findViewById(R.id.addressField)).setText("200 Broadway, Paducah");
        picker.findViewById(R.id.findButton).performClick();
        // Waits for the camera to reach Paducah's latitude, which happens only after the address
        // lookup answers.
        SdkTestSupport.idleUntil(() -> Math.abs(GoogleMapProbe.target(map).latitude - 37.0834) < 1e-9);
        assertEquals(-88.6001, GoogleMapProbe.target(map).longitude, 1e-9);

        // Back keeps the point, as OK does.
        picker.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent data = shadowOf(picker).getResultIntent();
        // The int extras drop everything below a millionth of a degree, so the check after
        // dividing by 1e6 uses a 1e-5 tolerance.
        assertEquals(37.0834, data.getIntExtra("lat", 0) / 1e6, 1e-5);
        assertEquals(-88.6001, data.getIntExtra("lon", 0) / 1e6, 1e-5);
    }

    @Test
    public void thePickerCancelsWithoutAPoint() {
        LocationPicker picker = Robolectric.setupActivity(LocationPicker.class);
        // With no tap and no search there is no point, so OK cancels.
        picker.findViewById(R.id.okButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        // Start extras use the same millionths: 37727300 is 37.7273 and -89216700 is -89.2167, the
        // Carbondale point the map is then expected to centre on.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LocationPicker.class)
                .putExtra("lat", 37727300).putExtra("lon", -89216700);
        LocationPicker again = Robolectric.buildActivity(LocationPicker.class, start).setup().get();
        assertEquals(37.7273, GoogleMapProbe.target(map(again)).latitude, 1e-9);
        // Cancel cancels even when the picker was given a point to start from.
        again.findViewById(R.id.cancelButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    /** The place a screen returned under "selectedLocation"; the screen has finished. */
    private static PlacesChooserResult result(Activity activity) {
        // Checked first, so a screen that set a result but stayed open fails here.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PlacesChooserResult result = shadowOf(activity).getResultIntent().getParcelableExtra("selectedLocation");
        assertNotNull(result);
        return result;
    }

    /** The saved places as "id name". */
    private List<String> saved() {
        List<String> places = new ArrayList<>();
        // The cursor is closed by try-with-resources; columns 0 and 1 are read as id and name, in
        // the order getPlaces returns them.
        try (Cursor cursor = prefs.getPlaces()) {
            while (cursor.moveToNext()) {
                places.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        return places;
    }

    /**
     * Builds a fresh row view for the position and returns its city_entry text, so a row's
     * displayed name can be checked without layout.
     */
    private static TextView row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.city_entry);
    }

    /** The picker's map, once its view has handed it over. */
    private static GoogleMap map(LocationPicker picker) {
        // A one-element array, because the lambda can only capture an effectively final variable;
        // the callback writes the map into it.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) picker.findViewById(R.id.map1)).getMapAsync(googleMap -> map[0] = googleMap);
        // Running the main looper delivers the getMapAsync callback; without it map[0] would still
        // be null.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static void tap(View view, Point at) {
        // Down and up at the same point make a single tap; both events share the down time, as one
        // gesture needs, and the up comes 50 ms later.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }
}
