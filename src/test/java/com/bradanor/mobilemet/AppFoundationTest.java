/*
 * Robolectric tests that run against the application object the manifest names, with its config,
 * web connector and preferences database already set up by its start. They check the built-in
 * access key stored for the data host and handed to the forecast SDK, the terms dialog, and the
 * offline screen. They also cover the about text, the share and support mails, the note bar
 * setting, remote config fetches and access key replacement. The network tests start TestServer
 * first and wait for background work with SdkTestSupport.idleUntil, polling a stored value until
 * it changes.
 */
package com.bradanor.mobilemet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Pair;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.bradanor.mobilemet.activities.PlainTextActivity;
import com.bradanor.mobilemet.dialogs.AcceptTermsPopupDialog;
import com.bradanor.mobilemet.dialogs.NoteBarPrefsDialog;
import com.bradanor.mobilemet.models.MenuItemAction;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.pages.UGCPageModel;
import com.bradanor.mobilemet.receivers.ConnectivityChangeReceiver;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.views.NoInternetActivity;
import com.bradanor.webapi.BaronTextProducts;
import com.bradanor.webapi.BaronWebConnector;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.wsil.android.weather.R;
import com.wsil.android.weather.TestServer;
import com.wsil.android.weather.stubs.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * The app as its application object starts it, and the settings, screens and key recovery that
 * rest on it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFoundationTest {
    /**
     * A fresh instance for each test, since Robolectric builds a new application per test.
     */
    private SybeMexApplication app;

    @Before
    public void setUp() {
        app = (SybeMexApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void theApplicationStartsWhole() {
        // More than five pages shows the bundled config was read; the user agent carries the app
        // version 1.0 and the platform.
        assertTrue(app.config.pages.size() > 5);
        assertNotNull(app.getBaronWebConnector());
        assertTrue(app.getBaronWebConnector().getUserAgent().contains("/1.0 Android/"));
        assertTrue(BaronForecast.getInstance().isUsingVelocity());
        // The app's built-in key pair is held for the data host, as the key a refusal names.
        Pair<String, String> auth = app.getPrefsDatabase().getAuth(app.getString(R.string.hostName),
                app.getString(R.string.baronKeystoreKey));
        assertEquals(app.getString(R.string.privateAccessKey), auth.first);
        assertEquals(app.getBaronWebConnector().getPrivateAccessKeySecret(), auth.second);
        // The SDK has it too, for its alerts and location searches.
        assertTrue(app.getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE)
                .getString("server_api", "").contains(auth.first));
    }

    @Test
    public void termsShowUntilAcceptedAndNotAfter() {
        // A bare AppCompatActivity is enough, because showIfNeeded is given the activity and its
        // fragment manager and adds the dialog itself.
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        AcceptTermsPopupDialog.showIfNeeded(activity, activity.getSupportFragmentManager());
        // Runs the pending fragment transaction now, so the dialog exists before it is looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.okButton).performClick();
        assertFalse(terms.isShowing());
        // Accepting only closes the dialog; the screen behind it stays open.
        assertFalse(activity.isFinishing());

        // A second screen gets no terms fragment, so the acceptance outlives the first screen.
        AppCompatActivity next = Robolectric.setupActivity(AppCompatActivity.class);
        AcceptTermsPopupDialog.showIfNeeded(next, next.getSupportFragmentManager());
        next.getSupportFragmentManager().executePendingTransactions();
        assertNull(next.getSupportFragmentManager().findFragmentByTag("accept_terms"));
    }

    @Test
    public void declinedTermsCloseTheScreen() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        AcceptTermsPopupDialog.showIfNeeded(activity, activity.getSupportFragmentManager());
        activity.getSupportFragmentManager().executePendingTransactions();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("accept_terms")).dismiss();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOfflineScreenClosesWhenTheConnectionReturns() {
        ActivityController<NoInternetActivity> controller = Robolectric.buildActivity(NoInternetActivity.class).setup();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the connected state can be restored in the second half of the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With no active network the broadcast leaves the offline screen up, and a back press does
        // not close it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new ConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());

        // Restoring the saved network and sending the same broadcast is enough to finish the
        // screen; no back press is needed.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        new ConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void anAboutItemShowsItsText() {
        // The about items come from the app's resources, and the first one is the item under test.
        List<MenuItemAction> items = Util.parseAboutMenuItems(app.getResources());
        assertEquals("About this app", items.get(0).title);

        // The item's own intent opens PlainTextActivity, whose title and body must show that
        // item's title and text.
        Activity about = Robolectric.buildActivity(PlainTextActivity.class, items.get(0).createIntent(app)).setup().get();
        assertEquals("About this app", about.getTitle().toString());
        assertEquals(items.get(0).text, ((TextView) about.findViewById(R.id.bodyText)).getText().toString());
    }

    @Test
    public void shareAndSupportBuildTheirMails() throws IOException {
        Activity activity = Robolectric.setupActivity(AppCompatActivity.class);
        Util.shareApp(activity);
        // The started intent is a chooser, and the mail itself travels in its EXTRA_INTENT extra.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.playStoreURL)));

        // Same file name as Logger.LOG_FILE. MODE_PRIVATE replaces any earlier content, so the
        // body must end with exactly this text. Its ?, &, # and % characters would split or cut a
        // mailto if they were not escaped.
        try (FileOutputStream log = app.openFileOutput("BaronForecastLog.txt", Context.MODE_PRIVATE)) {
            log.write("radar loaded?lat=37.5&lon=-89.1\n#2 frames, 100% done".getBytes());
        }
        Util.emailSupport(activity, true, null);
        Intent support = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Read as mail apps read a mailto (RFC 6068): each value decoded once.
        Uri mail = Uri.parse("mail://" + support.getData().getEncodedSchemeSpecificPart());
        assertEquals(app.getString(R.string.supportAddress), mail.getAuthority());
        assertTrue(mail.getQueryParameter("body").contains("App version: 1.0 (1.0)"));
        assertTrue(mail.getQueryParameter("body").endsWith("\nradar loaded?lat=37.5&lon=-89.1\n#2 frames, 100% done\n"));
    }

    @Test
    public void theNoteBarSettingIsKept() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        NoteBarPrefsDialog dialog = new NoteBarPrefsDialog();
        // Shown through the fragment manager, so the dialog and its list clicks behave as they do
        // in the app.
        dialog.show(activity.getSupportFragmentManager(), "note_bar");
        activity.getSupportFragmentManager().executePendingTransactions();
        // The setting starts enabled.
        assertTrue(app.isTemperatureNotificationEnabled());

        // Row 1 turns the temperature note off, and the instance reader and the static reader must
        // agree on the new value.
        shadowOf(((android.app.AlertDialog) dialog.getDialog()).getListView()).performItemClick(1);
        assertFalse(app.isTemperatureNotificationEnabled());
        assertFalse(SybeMexApplication.isTemperatureNotificationEnabled(app));
    }

    @Test
    public void theRemoteConfigIsFetchedAndUsedThenAnswered304() throws Exception {
        TestServer.start();
        // A UI archive the server does not have leaves none here.
        Util.fetchRemoteUIConfigFile(app, app.getString(R.string.uiConfigURL).replace("ui.zip", "none.zip"), "ui.zip", "uiConfig");
        // No file named ui.zip is left behind when the server lacks the archive.
        assertFalse(app.getFileStreamPath("ui.zip").exists());
        app.refreshRemoteConfig();
        // The fetch runs in the background, and a nonzero LastUpdate time marks its end.
        SdkTestSupport.idleUntil(() -> app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getLong("productConfig.LastUpdate", 0) != 0);
        // The stored copy that the second refresh must leave untouched.
        File copy = app.getFileStreamPath("productConfig.json");
        // The next start reads the served pages, with the served photo page's text.
        assertTrue(((UGCPageModel) new SybeMexConfig().getPageByType(TabController.TabType.STD_UGC)).info
                .startsWith("Send us your weather photos. The best"));

        // A copy the server still has is not sent again: the local one stays as it is.
        Files.write(copy.toPath(), " ".getBytes(), StandardOpenOption.APPEND);
        // Read before the second refresh, so the wait below ends once that refresh records a new
        // time.
        long checked = app.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("productConfig.LastUpdate", 0);
        app.refreshRemoteConfig();
        SdkTestSupport.idleUntil(() -> app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getLong("productConfig.LastUpdate", 0) != checked);
        // The appended space is still there, so the local copy was not rewritten.
        assertTrue(new String(Files.readAllBytes(copy.toPath())).endsWith(" "));
    }

    @Test
    public void aRefusedKeyIsReplacedAndHandedToTheSdk() throws Exception {
        TestServer.start();
        // Auth rows are keyed by the host name and the keystore key name.
        String host = app.getString(R.string.hostName);
        String appKey = app.getString(R.string.baronKeystoreKey);
        // A key of this test's own, issued by the keystore, stands in for the app's.
        app.resetAccessKey(app.getString(R.string.privateAccessKey));
        // Passing the built-in key as the refused one gets a keystore-issued key, which must
        // differ from it.
        String issued = app.getPrefsDatabase().getAuth(host, appKey).first;
        assertNotEquals(app.getString(R.string.privateAccessKey), issued);
        // One geocode match for the city shows the issued key is accepted.
        assertEquals(1, geocode("Carbondale"));

        // From here on the replacement server refuses the issued key.
        ReplacementServer.revoke(issued);
        try {
            geocode("Carbondale");
            // Reached only if the server took the revoked key.
            throw new AssertionError("the revoked key was accepted");
        } catch (BaronWebConnector.RequestFailedException e) {
            // The failure names the refused key, and passing that key to resetAccessKey is how a
            // caller asks for a new one.
            assertTrue(e.invalidAccessKey());
            app.resetAccessKey(e.getAccessKey());
        }

        Pair<String, String> renewed = app.getPrefsDatabase().getAuth(host, appKey);
        assertNotEquals(issued, renewed.first);
        // The SDK keeps the new pair as its alert keys.
        assertTrue(app.getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE)
                .getString("server_api", "").contains(renewed.first));
        assertEquals(1, geocode("Carbondale"));

        // Two refusals of the new key at about the same time renew it once: the caller that waited
        // for the other's renewal keeps its keys.
        Field lock = SybeMexApplication.class.getDeclaredField("lock");
        lock.setAccessible(true);
        Thread other = new Thread(() -> app.resetAccessKey(renewed.first));
        String once;
        synchronized (lock.get(app)) {
            other.start();
            // Spins until the other thread is blocked on the monitor, so its call holds the same
            // stale key and waits behind this one.
            while (other.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            // Java monitors are reentrant, so this thread's own call is not held up by the monitor
            // it already holds, and it makes the one renewal.
            app.resetAccessKey(renewed.first);
            once = app.getPrefsDatabase().getAuth(host, appKey).first;
        }
        // Once the monitor is released the other call runs; the asserts below show it left the key
        // renewed here in place.
        other.join();
        assertNotEquals(renewed.first, once);
        assertEquals(once, app.getPrefsDatabase().getAuth(host, appKey).first);
    }

    /**
     * Fetches through the app's connector with its current key and counts the geocode matches; a
     * refusal surfaces as the exception caught above.
     */
    private int geocode(String name) throws IOException {
        return app.getBaronWebConnector().fetchJson("reports/geocode/city.json", "name=" + name,
                BaronTextProducts.GeocodeLookupResult.class).geocode.data.length;
    }
}
