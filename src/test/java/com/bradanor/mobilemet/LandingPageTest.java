package com.bradanor.mobilemet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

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
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxFragment;
import com.wsil.android.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app as Android starts it from its launcher, and moving between its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {
    static Fragment page(LandingPageActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.pageContainer);
    }

    private static int position(ListView nav, String title) {
        for (int i = 0; i < nav.getCount(); i++) {
            if (((NavTab) nav.getAdapter().getItem(i)).getMenuTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no page " + title);
    }

    @Test
    public void theLauncherOpensOnTheFirstPageWithTheTermsAndThePagesListed() {
        LandingPageActivity activity = Robolectric.buildActivity(LandingPageActivity.class).setup().get();

        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        ListView nav = activity.findViewById(android.R.id.list);
        assertEquals(SybeMexApplication.getInstance().config.pages.size(), nav.getCount());
        assertTrue(page(activity) instanceof TiledHomeFragment);
        assertEquals("Home", activity.getTitle().toString());
    }

    @Test
    public void pagesOpenFromTheNavigationTheirTabsAndTheMenu() {
        LandingPageActivity activity = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        ListView nav = activity.findViewById(android.R.id.list);

        nav.performItemClick(null, position(nav, "Forecast"), 0);
        assertTrue(page(activity) instanceof ForecastViewFragment);

        nav.performItemClick(null, position(nav, "Storm Safety"), 0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18473/pages/safety.html", browser.getDataString());

        nav.performItemClick(null, position(nav, "Send a Photo"), 0);
        assertEquals(SubmitContentPopup.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A tile's request for a page goes through the tab controller.
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.STD_MAP);
        assertTrue(page(activity) instanceof MapViewFragment);

        shadowOf(activity).clickMenuItem(R.id.menu_places);
        assertEquals(PlacesChooserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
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
        assertEquals(7, RuntimeEnvironment.getApplication().getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE)
                .getInt("lastTabSwitchCookie", 0));

        // The same notification again leaves the page that shows.
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.STD_TILES);
        controller.newIntent(push);
        assertTrue(page(controller.get()) instanceof TiledHomeFragment);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new ConnectivityChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(NoInternetActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
