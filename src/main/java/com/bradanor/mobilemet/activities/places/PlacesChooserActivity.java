/*
 * Lists the saved places from the prefs database and returns the user's choice to whoever started
 * this activity: a tapped row, "use device location", or whatever FindPlaceActivity returns. A
 * chosen row or device location is returned as a PlacesChooserResult under the "selectedLocation"
 * extra. FindPlaceActivity's result intent is passed on unchanged. All reads go through the single
 * cursor field, which is only replaced through swapCursor so the old cursor gets closed. Deleting
 * is a two-step flow: the row's delete button stores deletePosition and shows dialog 6, then
 * ConfirmDeleteListener deletes the place at that position.
 */
package com.bradanor.mobilemet.activities.places;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.activities.FindPlaceActivity;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.flurry.android.FlurryAgent;
import com.wsil.android.weather.R;

public class PlacesChooserActivity extends AppCompatActivity {

    /**
     * Rows are read by column index: 0 place id, 1 name, 2 lat, 3 lon, 4 country. The adapter also
     * binds the "name" column.
     */
    private Cursor cursor = null;
    private MyPrefsDatabase prefsDatabase;
    /**
     * Package-private so ConfirmDeleteListener can read it. It must be set before showDialog(6),
     * because onPrepareDialog and the confirm button both use it.
     */
    int deletePosition;
    private PlacesCursorAdapter cursorAdapter;
    private SybeMexApplication app;

    /**
     * Parcelable selection result. An empty placeID marks the "use device location" choice, so a
     * real place always needs a non-empty id.
     */
    public static class PlacesChooserResult implements Parcelable {
        public String placeID = "";
        public String name = "";
        public double lon = 0;
        public double lat = 0;
        public String country = "";

        /** Get the "use device location" result */
        public static PlacesChooserResult useDeviceLocation() {
            // The no-arg constructor leaves placeID as "", which isDeviceLocation treats as device
            // location.
            return new PlacesChooserResult();
        }

        /** True if this result indicates that the user picked "use device location" */
        public boolean isDeviceLocation() {
            return placeID.length() == 0;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them (placeID, name, lat, lon,
         * country); changing one side without the other would misassign the values.
         */
        private static class ResultCreator implements Parcelable.Creator {
            public Object createFromParcel(Parcel parcel) {
                PlacesChooserResult placeInfo = new PlacesChooserResult();
                placeInfo.placeID = parcel.readString();
                placeInfo.name = parcel.readString();
                placeInfo.lat = parcel.readDouble();
                placeInfo.lon = parcel.readDouble();
                placeInfo.country = parcel.readString();
                return placeInfo;
            }

            public Object[] newArray(int size) {
                return new PlacesChooserResult[size];
            }
        }

        public static final Parcelable.Creator<PlacesChooserResult> CREATOR = new ResultCreator();

        @Override
        public int describeContents() {
            return 0;
        }

        public PlacesChooserResult() {
        }

        /**
         * Takes lat before lon, although the fields are declared lon first.
         */
        public PlacesChooserResult(String placeID, String name, double lat, double lon, String country) {
            this.placeID = placeID;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.country = country;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Write order must mirror ResultCreator.createFromParcel.
            parcel.writeString(placeID);
            parcel.writeString(name);
            parcel.writeDouble(lat);
            parcel.writeDouble(lon);
            parcel.writeString(country);
        }
    }

    /** Get the name of cached place n, or an empty string if the cached place doesn't exist */
    public String getCachedPlaceName(int n) {
        // Out-of-range positions, including -1, give "" rather than moving the cursor past its
        // end.
        if (n >= 0 && n < cursor.getCount()) {
            cursor.moveToPosition(n);
            return cursor.getString(1);
        } else
            return "";
    }

    /** Delete cached place n and reload the list if n is a valid position */
    void deletePlace(int n) {
        // Invalid positions are ignored. A valid one is deleted by its column-0 id, then the list
        // is re-queried, and swapCursor closes the old cursor before the adapter gets the new one.
        if (n >= 0 && n < cursor.getCount()) {
            cursor.moveToPosition(n);
            prefsDatabase.deletePlace(cursor.getString(0));
            cursorAdapter.changeCursor(swapCursor(prefsDatabase.getPlaces()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used by the "enter new location" button.
        if ((requestCode == 101) && (resultCode == RESULT_OK)) { // FindPlaceActivity
            if (data != null) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = (SybeMexApplication)getApplication();

        super.onCreate(savedInstanceState);
        // The default result is CANCELED, so leaving by back or up without choosing reports a
        // cancel.
        setResult(RESULT_CANCELED);
        prefsDatabase = app.getPrefsDatabase();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.setlocation);

        setTitle("Select location");
        Button enterNewBtn = (Button)findViewById(R.id.enterNewLocation);
        enterNewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PlacesChooserActivity.this, FindPlaceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivityForResult(intent, 101);
            }
        });

        Button curLocBtn = (Button)findViewById(R.id.useCurrent);
        curLocBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is set before finish() so the caller receives it.
                setSelectedLocation(PlacesChooserResult.useDeviceLocation());
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.cachedLocationsList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            }
        });

        // Only records which row was tapped. The dialog reads deletePosition for its text, and
        // ConfirmDeleteListener reads it to delete.
        PlacesDeleteListener deleteListener = new PlacesDeleteListener() {
            @Override
            public void onClick(View view, int position) {
                deletePosition = position;
                showDialog(6);
            }
        };
        // Binds the cursor's "name" column to the row's R.id.city_entry view.
        String[] elements = new String[] { "name" };
        int[] views = new int[] { R.id.city_entry };
        cursorAdapter =
                new PlacesCursorAdapter(this, R.layout.places_entry, swapCursor(prefsDatabase.getPlaces()),
                        elements, views, deleteListener);

        listView.setAdapter(cursorAdapter);
        listView.setItemsCanFocus(false);
        // Replaces the empty item listener set above, since a ListView keeps only one listener.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos matches the cursor row because the adapter shows the cursor rows in order.
                if ((pos >= 0) && (pos < cursor.getCount())) {
                    cursor.moveToPosition(pos);
                    String placeId = cursor.getString(0);
                    String placeName = cursor.getString(1);
                    double lat = cursor.getDouble(2);
                    double lon = cursor.getDouble(3);
                    String country = cursor.getString(4);
                    PlacesChooserResult location =
                            new PlacesChooserResult(placeId, placeName, lat, lon, country);
                    setSelectedLocation(location);
                    finish();
                }
            }
        });
        // Re-queries and swaps in a fresh cursor; swapCursor closes the cursor that was given to
        // the adapter's constructor.
        cursorAdapter.changeCursor(swapCursor(prefsDatabase.getPlaces()));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 6 is the delete confirmation. It is built once here and its text is refreshed in
        // onPrepareDialog on each showing. Any other id gives null.
        if ( id == 6) {
            final Dialog dialog = new Dialog(this, R.style.BaronWxDialogTheme);

            dialog.setContentView(R.layout.place_confirm_delete);
            dialog.setTitle(R.string.confirmDelete);

            Button yesBtn = (Button) dialog.findViewById(R.id.button1);
            yesBtn.setOnClickListener(new ConfirmDeleteListener(this, dialog));
            return dialog;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Swapping in null closes the last cursor and leaves the field empty.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
    final int id = item.getItemId();
        // The up arrow finishes with whatever result is already set; every item is reported as
        // handled.
        if (id==android.R.id.home)
            finish();
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 6) {
            // Takes the name from the adapter's cursor at deletePosition, the row whose delete
            // button was tapped.
            final String name = ((Cursor) cursorAdapter.getItem(deletePosition)).getString(1);
            ((TextView) dialog.findViewById(R.id.delete_confirm_text)).setText("Remove " + name + " from list?");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.logPageView(this.getApplicationContext(), this);
    }   

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        Util.logEvent(this.getApplicationContext(), "location manager entered");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Only sets the result; each caller calls finish() itself.
     */
    private void setSelectedLocation(PlacesChooserResult location) {
        Intent i = new Intent();
        i.putExtra("selectedLocation", location);
        setResult(RESULT_OK, i);
    }

    /**
     * Closes the current cursor, if any, stores the new one and returns it, so a query can be
     * passed straight into changeCursor. Passing null just closes the current cursor.
     */
    Cursor swapCursor(Cursor newCursor) {
        if (cursor!=null)
            cursor.close();
        cursor = newCursor;
        return cursor;
    }
}
