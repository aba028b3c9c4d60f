/*
 * Robolectric UI tests for the alerts inbox, for the inbox hosted in the forecast activity, and
 * for the favourite locations screen. Each test starts the SDK afresh and stores Home in
 * Carbondale and Cabin in Marion, OH, so the inbox shows the Carbondale alerts labelled Home. The
 * inbox helpers wait for the progress view to go away before reading the list, build rows straight
 * from the adapter, and press dialog buttons and then idle the main looper, so that click handlers
 * have finished before the next assertion. The location tests drive the search field and button,
 * the results list and long-press deletes, and then check the favourites manager.
 */
package com.sybemex.forecastsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSAlertStorageManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxActivity;
import com.sybemex.forecastsdk.ui.forecast.BSForecastActivity;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's alerts inbox and favourite locations screens, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsInboxAndLocationsTest {
    /**
     * Ids of the warning and the watch as the server sends them, used to look each alert up in the
     * store.
     */
    private static final String TORNADO_WARNING = "6f1c2a40-3b7e-4d19-9a52-0c1e8f7d2b11";
    private static final String TORNADO_WATCH = "0b9d7e31-58c4-4a6f-8e20-5d3b1c9a7f42";

    private final SdkTestSupport.Outcome outcome = new SdkTestSupport.Outcome();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.start();
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(
                new LatLng(37.7273, -89.2167), "Home", null, "Carbondale, IL"));
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(
                new LatLng(40.5887, -83.1285), "Cabin", null, "Marion, OH"));
    }

    // ---ALERTS INBOX---

    private static ListView inbox(ActivityController<?> controller) throws InterruptedException {
        // The progress view is looked up once. Once it is GONE, loading has ended and the list's
        // adapter holds the fetched alerts.
        final View progress = controller.get().findViewById(R.id.bsalerts_progress);
        SdkTestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
        return controller.get().findViewById(R.id.bsalerts_list);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row on each call, with no view to recycle, so it shows the adapter's data
        // at that moment; a row taken earlier does not update.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.bsalerts_row_title)).getTypeface();
        // A row counts as bold only if its title's typeface has the BOLD bit; a null typeface
        // counts as not bold.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    private static AlertDialog latestDialog() {
        // Cast to the AppCompat AlertDialog; a latest dialog of any other type would throw
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the click posted, such as the list update after a delete, before
        // the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longPress(ListView list, int position) {
        // Calls the listener directly with the position passed as both position and id, bypassing
        // touch handling.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
    }

    @Test
    public void inboxListsOpensAndDeletesTheServersAlerts() throws Exception {
        // Alerts are turned on first so the inbox has alerts to fetch when it opens.
        BaronForecast.getInstance().enableAlerts(outcome);
        outcome.await();

        ActivityController<BSAlertsInboxActivity> controller = Robolectric.buildActivity(BSAlertsInboxActivity.class).setup();
        ListView list = inbox(controller);

        // Carbondale lies in a tornado warning (issued an hour ago) and a watch (three hours ago).
        assertEquals(2, list.getAdapter().getCount());
        View warning = row(list, 0);
        assertEquals("Tornado Warning", text(warning, R.id.bsalerts_row_title));
        assertEquals("Home", text(warning, R.id.bsalerts_row_locations));
        // The time is relative, so only its "ago" ending is checked; the text is used as the
        // failure message.
        assertTrue(text(warning, R.id.bsalerts_row_time), text(warning, R.id.bsalerts_row_time).endsWith("ago"));
        assertTrue(bold(warning));
        assertEquals(View.VISIBLE, warning.findViewById(R.id.bsalerts_row_unread).getVisibility());
        assertEquals("Tornado Watch", text(row(list, 1), R.id.bsalerts_row_title));

        // Opening it shows its full text and marks it read, in the store too.
        list.performItemClick(row(list, 0), 0, 0);
        AlertDialog dialog = latestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Issued for your location"));
        assertTrue(message, message.contains("Threat index: 4.5"));
        assertTrue(message, message.contains("Take shelter now"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // A new BSAlertStorageManager is built instead of using the singleton, so the read flag
        // must have been saved to storage, not just set in memory.
        assertTrue(new BSAlertStorageManager().getAlertById(TORNADO_WARNING).isRead());
        // The row is rebuilt, since the view taken before the click does not change.
        warning = row(list, 0);
        assertFalse(bold(warning));
        assertEquals(View.INVISIBLE, warning.findViewById(R.id.bsalerts_row_unread).getVisibility());

        // A long press asks first; cancelling keeps the alert, confirming deletes it.
        longPress(list, 1);
        // Cancelling leaves both alerts in place.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getCount());
        longPress(list, 1);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertNull(BSAlertStorageManager.getInstance().getAlertById(TORNADO_WATCH));
        // Destroyed first, so the next setup builds a new activity that loads the list again.
        controller.pause().stop().destroy();

        // The server still sends the watch; the inbox shown again updates and it stays deleted.
        controller = Robolectric.buildActivity(BSAlertsInboxActivity.class).setup();
        list = inbox(controller);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Tornado Warning", text(row(list, 0), R.id.bsalerts_row_title));
        // A fresh manager reads storage, so this shows the deletion was saved even though the
        // server still sends the watch.
        assertNull(new BSAlertStorageManager().getAlertById(TORNADO_WATCH));

        // The switch shows alerts on and turns them off.
        SwitchCompat alertsSwitch = controller.get().findViewById(R.id.bsalerts_switch);
        assertEquals(View.VISIBLE, alertsSwitch.getVisibility());
        assertTrue(alertsSwitch.isChecked());
        alertsSwitch.performClick();
        // The switch is disabled while its server call runs; waiting until it is enabled again
        // waits for that call to end.
        SdkTestSupport.idleUntil(alertsSwitch::isEnabled);
        assertFalse(BaronForecast.getInstance().isBaronAlertsActive());
        assertFalse(alertsSwitch.isChecked());

        // Done closes the inbox.
        shadowOf(controller.get()).clickMenuItem(R.id.bsalerts_done);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theSwitchTurnsAlertsOnAndAlertsOnlyHidesIt() throws Exception {
        // Alerts off: nothing to ask the server, and no alerts.
        ActivityController<BSAlertsInboxActivity> controller = Robolectric.buildActivity(BSAlertsInboxActivity.class).setup();
        ListView list = inbox(controller);
        assertEquals(0, list.getAdapter().getCount());
        // The empty view shows because alerts were never enabled in this test.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.bsalerts_empty).getVisibility());
        SwitchCompat alertsSwitch = controller.get().findViewById(R.id.bsalerts_switch);
        assertFalse(alertsSwitch.isChecked());

        // Turning them on registers the device and fetches its alerts.
        alertsSwitch.performClick();
        // Both conditions are needed: the switch re-enabled means registration ended, and a count
        // of 2 means the fetch has filled the list.
        SdkTestSupport.idleUntil(() -> alertsSwitch.isEnabled() && list.getAdapter().getCount() == 2);
        assertTrue(BaronForecast.getInstance().isBaronAlertsActive());
        assertTrue(alertsSwitch.isChecked());

        // The forecast activity showing alerts only hosts the inbox without the switch.
        controller.pause().stop().destroy();
        Intent intent = new Intent(app, BSForecastActivity.class)
                .putExtra("moduleType", BSForecastActivity.AllowedModuleType.ALERTS_ONLY);
        ActivityController<BSForecastActivity> alertsOnly = Robolectric.buildActivity(BSForecastActivity.class, intent).setup();
        // The same inbox helper works here because this activity uses the inbox's own view ids.
        assertEquals(2, inbox(alertsOnly).getAdapter().getCount());
        assertEquals(View.GONE, alertsOnly.get().findViewById(R.id.bsalerts_switch).getVisibility());
        shadowOf(alertsOnly.get()).clickMenuItem(R.id.bsalerts_done);
        assertTrue(alertsOnly.get().isFinishing());
    }

    @Test
    public void storedAlertsLoadTheirExpiryInTheShortFormAndShowWithoutAnIssueDate() throws Exception {
        // The short form keys each field by a letter: a id, b message, c code, d issued, e expires.
        SharedPreferences store = app.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        // The stored alert's expiry is one hour after its issue time, and both are long past, so
        // it must load as expired.
        store.edit().putString("alerts", "[{\"a\": \"" + TORNADO_WARNING + "\", \"b\": \"Take shelter now\", \"c\": \"TOR\","
                + " \"d\": \"Jan 1, 2020 9:00:00 AM\", \"e\": \"Jan 1, 2020 10:00:00 AM\"}]").commit();
        BSAlertStorageManager.getInstance().load();
        // isExpired being true shows that the short key "e" was read as the expiry.
        assertTrue(BSAlertStorageManager.getInstance().getAlerts().get(0).isExpired());

        // The long key names this time, with only an id and a message, so the alert has no code
        // and no dates.
        store.edit().putString("alerts", "[{\"alertId\": \"" + TORNADO_WATCH + "\", \"message\": \"Take shelter now\"}]").commit();
        BSAlertStorageManager.getInstance().load();
        ListView list = inbox(Robolectric.buildActivity(BSAlertsInboxActivity.class).setup());
        // With no issue date the time column is empty instead of showing a relative time.
        assertEquals("", text(row(list, 0), R.id.bsalerts_row_time));
        list.performItemClick(row(list, 0), 0, 0);
        // The whole dialog text is pinned, so any change in how an alert without dates is shown
        // fails here.
        assertEquals("Issued for your location \n\n---", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    // ---FAVOURITE LOCATIONS---

    private static List<String> favourites() {
        // Nickname and actual name are joined per favourite, so order and both names are checked
        // in one string.
        List<String> names = new ArrayList<>();
        for (BSLocationModel location : BSFavLocManager.getInstance().getLocations()) {
            names.add(location.getNickName() + " / " + location.getActualName());
        }
        return names;
    }

    private static void search(ActivityController<BSLocationsActivity> controller, String term) throws InterruptedException {
        ((EditText) controller.get().findViewById(R.id.bslocations_search)).setText(term);
        Button button = controller.get().findViewById(R.id.bslocations_search_button);
        button.performClick();
        // The button stays disabled while the search runs; waiting until it is enabled waits for
        // the reply.
        SdkTestSupport.idleUntil(button::isEnabled);
    }

    @Test
    public void locationsAreAddedBySearchDeletedAndSelected() throws Exception {
        ActivityController<BSLocationsActivity> controller = Robolectric.buildActivity(BSLocationsActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.bslocations_list);
        ListView results = controller.get().findViewById(R.id.bslocations_results);
        assertEquals(2, list.getAdapter().getCount());
        View home = list.getAdapter().getView(0, null, list);
        assertEquals("Home", text(home, android.R.id.text1));
        assertEquals("Carbondale, IL", text(home, android.R.id.text2));

        // The search is signed with the key pair the app hands the SDK at start, alerts on or not.
        search(controller, "Atlantis");
        // "Atlantis" finds nothing: the toast quotes the term and the results stay hidden.
        assertEquals("No places found for \"Atlantis\"", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, results.getVisibility());

        search(controller, "Springfield");
        assertEquals(View.VISIBLE, results.getVisibility());
        // Three places match. The Missouri one is found by its label, so the test does not depend
        // on the order of the results.
        assertEquals(3, results.getAdapter().getCount());
        int missouri = -1;
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            if (results.getAdapter().getItem(i).equals("Springfield, MO")) {
                missouri = i;
            }
        }
        assertTrue(missouri >= 0);
        // Picking a result adds it as a favourite, hides the results and clears the search field,
        // as the next lines check.
        results.performItemClick(results.getAdapter().getView(missouri, null, results), missouri, missouri);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals("", ((EditText) controller.get().findViewById(R.id.bslocations_search)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        // The new favourite is appended at index 2, after Home and Cabin. Its nickname is the name
        // part of "Springfield, MO" before the comma.
        BSLocationModel added = BSFavLocManager.getInstance().getLocations().get(2);
        assertEquals("Springfield", added.getNickName());
        assertEquals("Springfield, MO", added.getActualName());
        // A tolerance of 0.001 degrees, about a hundred metres of latitude.
        assertEquals(37.209, added.getLatitude(), 0.001);
        assertEquals(-93.2923, added.getLongitude(), 0.001);

        // Deleting asks first.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog confirm = latestDialog();
        // The confirmation names the favourite's nickname.
        assertEquals("Delete Cabin?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        // With Cabin gone, Springfield moves to index 1.
        assertEquals("[Home / Carbondale, IL, Springfield / Springfield, MO]", favourites().toString());

        // Selecting one makes it the active location and closes the screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(added.getUuid(), BSActiveLocationManager.getInstance().getSelectedLocation().getUuid());
        assertTrue(controller.get().isFinishing());

        // The favourites are kept across restarts.
        BSFavLocManager.getInstance().load(null);
        assertEquals("[Home / Carbondale, IL, Springfield / Springfield, MO]", favourites().toString());
    }
}
