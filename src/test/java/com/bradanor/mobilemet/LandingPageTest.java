/*
 * Drives LandingPageActivity under Robolectric as it is launched, and checks which fragment fills
 * R.id.pageContainer after several kinds of input: navigation list clicks, tab controller
 * requests, menu items, a push intent, connectivity changes, recreation and a tablet qualifier.
 * The static helpers are shared by the tests. page flushes pending fragment transactions before it
 * reads the container. position maps a navigation title to its row. savePlace starts the SDK test
 * support and stores one favourite place. connectionChanges sets the shadow network state and then
 * runs the receiver by hand. MediaPhotosAndPushTest also reuses page, which is why page is
 * package-private.
 */
package com.bradanor.mobilemet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bradanor.mobilemet.activities.PlainTextActivity;
import com.bradanor.mobilemet.activities.places.PlacesChooserActivity;
import com.bradanor.mobilemet.dialogs.SubmitContentPopup;
import com.bradanor.mobilemet.fragments.ForecastViewFragment;
import com.bradanor.mobilemet.fragments.MapViewFragment;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.home.fragments.TiledHomeFragment;
import com.bradanor.mobilemet.modules.home.interfaces.NavTab;
import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;
import com.bradanor.mobilemet.receivers.ConnectivityChangeReceiver;
import com.bradanor.mobilemet.views.NoInternetActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxFragment;
import com.wsil.android.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The app as Android starts it from its launcher, and moving between its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {
    /**
     * Navigation commits fragment transactions that may still be pending, so without
     * executePendingTransactions the lookup could return the previous page or null.
     */
    static Fragment page(LandingPageActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.pageContainer);
    }

    /**
     * Scans the adapter in order and casts each item to NavTab, so the first row whose menu title
     * equals the given one wins. A missing title fails the test here, instead of clicking an
     * invalid position.
     */
    private static int position(ListView nav, String title) {
        for (int i = 0; i < nav.getCount(); i++) {
            if (((NavTab) nav.getAdapter().getItem(i)).getMenuTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no page " + title);
    }

    /**
     * Starts the SDK test support before adding the place. It returns the same instance, so
     * callers can compare its coordinates or wait for its condition to fill in.
     */
    private static BSFavoriteLocationModel savePlace() throws Exception {
        SdkTestSupport.start();
        BSFavoriteLocationModel place = new BSFavoriteLocationModel(new LatLng(37.7273, -89.2167), "Home", null, "Carbondale, IL");
        BSFavLocManager.getInstance().addLocation(place);
        return place;
    }

    /**
     * The receiver is called directly with a CONNECTIVITY_ACTION intent rather than through a
     * broadcast, so it runs synchronously and sees the network set on the shadow just before. A
     * null network means no active connection.
     */
    private static void connectionChanges(NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        new ConnectivityChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void theLauncherOpensOnTheFirstPageWithTheTermsAndThePagesListed() throws Exception {
        SdkTestSupport.start();
        LandingPageActivity activity = Robolectric.buildActivity(LandingPageActivity.class).setup().get();

        // getLatestDialog returns the most recently shown dialog of any kind, so the terms dialog
        // has to be the last one opened during setup.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        ListView nav = activity.findViewById(android.R.id.list);
        // There is one navigation row per configured page.
        assertEquals(SybeMexApplication.getInstance().config.pages.size(), nav.getCount());
        assertTrue(page(activity) instanceof TiledHomeFragment);
        assertEquals("Home", activity.getTitle().toString());

        // A first start asks for the location; once granted, the device location is followed.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The code the activity requested with is handed back unchanged in
        // onRequestPermissionsResult below. A different code would not reach the same branch.
        assertEquals(12, asked.requestCode);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION), List.of(asked.requestedPermissions));
        // The permissions are granted on the shadow application before the callback runs, so any
        // permission check made inside the callback sees them as granted.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        // There is one result per requested permission, in the order they were requested.
        activity.onRequestPermissionsResult(12, asked.requestedPermissions, new int[] {granted, granted, granted});
        assertTrue(GPSManager.getInstance().hasGPS());
    }

    @Test
    public void pagesOpenFromTheNavigationTheirTabsAndTheMenu() throws Exception {
        BSFavoriteLocationModel place = savePlace();
        LandingPageActivity activity = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        ListView nav = activity.findViewById(android.R.id.list);

        // The view argument is null and the id is 0; only the position selects the row.
        nav.performItemClick(null, position(nav, "Forecast"), 0);
        assertTrue(page(activity) instanceof ForecastViewFragment);
        // Runs the work the forecast page posted before the next click.
        shadowOf(Looper.getMainLooper()).idle();

        nav.performItemClick(null, position(nav, "Storm Safety"), 0);
        // getNextStartedActivity removes the intent it returns, so each later call sees the next
        // activity started. This row opens a view intent rather than a page.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18473/pages/safety.html", browser.getDataString());

        nav.performItemClick(null, position(nav, "Send a Photo"), 0);
        assertEquals(SubmitContentPopup.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A tile's request for a page goes through the tab controller.
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.STD_MAP);
        assertTrue(page(activity) instanceof MapViewFragment);
        // The map opens on the place the forecast showed.
        shadowOf(Looper.getMainLooper()).idle();
        MapView mapView = activity.findViewById(R.id.simple_map_view);
        // A one-element array lets the callback store the map. The callback is delivered only when
        // the looper idles, which is why the idle call follows.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen centre is projected back to coordinates and compared to the saved place
        // within 0.01 degree.
        LatLng center = map[0].getProjection().fromScreenLocation(new Point(mapView.getWidth() / 2, mapView.getHeight() / 2));
        assertEquals(place.getLatitude(), center.latitude, 0.01);
        assertEquals(place.getLongitude(), center.longitude, 0.01);

        shadowOf(activity).clickMenuItem(R.id.menu_places);
        assertEquals(PlacesChooserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The About entry sits in a submenu, so the options menu is built into a MenuBuilder and
        // its first sub-item is passed to onOptionsItemSelected directly.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_about).getSubMenu().getItem(0));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlainTextActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("About this app", about.getStringExtra("caption"));
    }

    @Test
    public void aNotificationOpensItsTabOnceAndTheOfflineScreenShowsWhenTheConnectionDrops() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), LandingPageActivity.class)
                .putExtra("tab", "STD_ALERTS").putExtra("tabSwitchCookie", 7).putExtra("openedFromPush", true);
        ActivityController<LandingPageActivity> controller = Robolectric.buildActivity(LandingPageActivity.class, push).setup();
        assertTrue(page(controller.get()) instanceof BSAlertsInboxFragment);
        assertTrue(SybeMexApplication.getInstance().startingFromPush);
        // The cookie 7 from the intent is stored under lastTabSwitchCookie. The default of 0 would
        // show that it was never written.
        assertEquals(7, RuntimeEnvironment.getApplication().getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE)
                .getInt("lastTabSwitchCookie", 0));

        // The same notification again leaves the page that shows.
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.STD_TILES);
        // The tiles page is requested first so that a second switch to alerts would show. The
        // repeated intent carries the same cookie, 7.
        controller.newIntent(push);
        assertTrue(page(controller.get()) instanceof TiledHomeFragment);

        // The current network is kept so it can be restored after the drop.
        NetworkInfo network = ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectionChanges(null);
        assertEquals(NoInternetActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // The offline screen closes when the connection returns, and shows again when it drops again.
        controller.pause();
        // Robolectric does not launch started activities, so the offline screen is built here
        // while the landing activity is paused.
        NoInternetActivity offline = Robolectric.buildActivity(NoInternetActivity.class).setup().get();
        connectionChanges(network);
        // Restoring the saved network through the receiver finishes the offline screen.
        assertTrue(offline.isFinishing());
        controller.resume();
        connectionChanges(null);
        assertEquals(NoInternetActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTurnedPhoneShowsTheHomeRowsOnceWithTheirLabelsAndFollowsMetricUnits() throws Exception {
        BSFavoriteLocationModel place = savePlace();
        ActivityController<LandingPageActivity> controller = Robolectric.buildActivity(LandingPageActivity.class).setup();
        // Waits until the place has its conditions, so the rows rebuilt after recreation have data
        // to show.
        SdkTestSupport.idleUntil(() -> place.getCondition() != null);

        // recreate tears the activity down and restores it, as a configuration change would. The
        // count of 7 then checks that restored row fragments are not added a second time.
        controller.recreate();
        LandingPageActivity activity = controller.get();
        FragmentManager rows = page(activity).getChildFragmentManager();
        assertEquals(7, rows.getFragments().size());
        // Each row fragment is tagged "rowN" and holds its tile in R.id.rowContainer.
        Fragment conditions = rows.findFragmentByTag("row0").getChildFragmentManager().findFragmentById(R.id.rowContainer);
        assertEquals("Current Conditions", ((TextView) conditions.requireView().findViewById(R.id.tile_title)).getText().toString());
        assertEquals("Home", activity.getTitle().toString());

        // The screen before the turn no longer follows the units.
        BaronForecast.getInstance().setUnits(BaronForecast.BSForecastUnits.Metric);
        shadowOf(Looper.getMainLooper()).idle();
        TextView temperature = conditions.requireView().findViewById(R.id.currentTempTextView);
        // The expected text treats the source value as Fahrenheit. For example, 77 gives (77 − 32)
        // × 5 / 9 = 25, shown as "25º".
        assertEquals(Math.round((place.getCondition().temperature.getSourceValue() - 32) * 5 / 9) + "\u00BA",
                temperature.getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aPageThatCannotOpenLeavesTheTitleAndThePage() {
        // The sw600dp qualifier gives the activity a tablet-sized configuration.
        LandingPageActivity activity = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        ListView nav = activity.findViewById(android.R.id.list);

        // A tablet has no screen for the media page.
        nav.performItemClick(null, position(nav, "Live Video"), 0);
        // The title and the page both stay as they were before the click.
        assertEquals("Home", activity.getTitle().toString());
        assertTrue(page(activity) instanceof TiledHomeFragment);
    }
}
