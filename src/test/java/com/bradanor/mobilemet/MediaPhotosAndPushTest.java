/*
 * Tests the media page and its ExoPlayer playback, a gallery photo sent through
 * ImageUploadService, a refused upload, push messages and a token refresh, all against the
 * replacement server. RecordingNotificationManager replaces Robolectric's notification manager
 * shadow for the whole class. It keeps every notify call, in order, in a static list that setUp
 * clears. This lets tests check the sequence of posts to one id, not only the latest notification.
 * setUp also starts the SDK test support before each test. The helpers at the end write a photo
 * and turn it into a content URI, tap a picker's map, read the app log, and read SDK internals by
 * reflection.
 */
package com.bradanor.mobilemet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.bradanor.mobilemet.activities.PlayerActivity;
import com.bradanor.mobilemet.activities.UserContentSubmissionActivity;
import com.bradanor.mobilemet.dialogs.SubmitContentPopup;
import com.bradanor.mobilemet.fragments.MediaView;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;
import com.bradanor.mobilemet.services.BSFirebaseMessagingService;
import com.bradanor.mobilemet.services.ImageUploadService;
import com.bradanor.mobilemet.views.LocationPicker;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;
import com.sybemex.forecastsdk.controllers.BSAlertStorageManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.wsil.android.weather.R;
import com.wsil.android.weather.stubs.ReplacementServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The media page and its player, a photo sent from the gallery with its upload, and pushes, each
 * against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaPhotosAndPushTest.RecordingNotificationManager.class)
public class MediaPhotosAndPushTest {
    /**
     * This is the Robolectric application, cast to the app's own class so its config, tab
     * controller and key store can be reached.
     */
    private SybeMexApplication app;
    private NotificationManager notifications;

    /** The notification manager that also keeps, in order, each notification posted. */
    @Implements(NotificationManager.class)
    public static class RecordingNotificationManager extends ShadowNotificationManager {
        /**
         * The list is static, so it outlives a single test in this class; setUp clears it. Each
         * entry pairs the notification id with the notification.
         */
        static final List<Pair<Integer, Notification>> POSTED = new ArrayList<>();

        @Override
        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            // The superclass is called first so the shadow's active notifications and
            // getNotification keep working. The list then adds a full history, including posts
            // that replaced an earlier one under the same id.
            super.notify(tag, id, notification);
            POSTED.add(new Pair<>(id, notification));
        }
    }

    @Before
    public void setUp() throws Exception {
        app = (SybeMexApplication) RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without this, notifications from earlier tests would shift the indexes the assertions
        // use.
        RecordingNotificationManager.POSTED.clear();
        SdkTestSupport.start();
    }

    @Test
    public void theMediaPageListsItsStreamsAndThePlayerPlaysOneToItsEndAndCloses() throws Exception {
        // Robolectric has no media decoders. This one stands in for the device's AAC decoder: each
        // frame in, 1024 samples of silence out, which is what the server's frames encode.
        MediaFormat aac = new MediaFormat();
        // This MIME type is used both to register the codec info and to select it.
        aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        // Registers codec info for the AAC MIME type, so that codec selection in the player finds
        // a decoder by this name.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).build())
                .build());
        // The two sizes are the input and output buffer sizes. Each filled input is marked
        // consumed by moving its position to its limit, and 2048 zero bytes are written: 1024
        // samples of 2 bytes each. An empty input produces no output.
        ShadowMediaCodec.addDecoder("test.aac.decoder", new ShadowMediaCodec.CodecConfig(1024, 2048, (in, out) -> {
            if (in.hasRemaining()) {
                in.position(in.limit());
                out.put(new byte[2048]);
            }
        }));
        // Adds up the byte length of all audio written to any AudioTrack, for the total checked at
        // the end.
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
        // The shipped media page has no ad; one here shows where the player puts it.
        app.config.getPageByType(TabController.TabType.STD_MEDIA).ad_list
                .add(new BSAdInfo("/00000/AD_UNIT_PLACEHOLDER_3", "banner"));

        // A bare AppCompatActivity hosts MediaView, so the fragment is tested without the landing
        // activity.
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        MediaView page = new MediaView();
        Bundle args = new Bundle();
        // The page_id argument tells MediaView which configured page, and so which stream list, to
        // load.
        args.putInt("page_id", app.config.getPageId(app.config.getPageByType(TabController.TabType.STD_MEDIA)));
        page.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // The list adapter appears only once the streams have loaded, so the test waits for it.
        SdkTestSupport.idleUntil(() -> page.getListAdapter() != null);
        ListView list = page.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Weather Update", list.getItemAtPosition(0).toString());
        assertEquals("Radar Loop", list.getItemAtPosition(1).toString());

        // The click opens PlayerActivity with the media page's configured URL in the "url" extra.
        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(app.config.getPageByType(TabController.TabType.STD_MEDIA).url, play.getStringExtra("url"));

        // PlayerActivity is built from the captured intent, since Robolectric does not start it.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        PlayerActivity player = controller.get();
        ViewGroup layout = player.findViewById(R.id.playerViewLayout);
        // The ad label is the layout's second child, at index 1.
        assertEquals("Ad: /00000/AD_UNIT_PLACEHOLDER_3", ((TextView) layout.getChildAt(1)).getText().toString());
        Player exoPlayer = ((PlayerView) player.findViewById(R.id.mPlayerView)).getPlayer();
        assertTrue(exoPlayer.getPlayWhenReady());
        // Pausing the activity clears playWhenReady, and resuming it sets it again.
        controller.pause();
        assertFalse(exoPlayer.getPlayWhenReady());
        controller.resume();
        assertTrue(exoPlayer.getPlayWhenReady());

        // The player's clock is the looper's: move it on until the activity closes.
        long end = System.currentTimeMillis() + 20000;
        // The loop is capped at 20 seconds of real time. Each pass moves the looper clock on by 10
        // ms and sleeps 1 ms, so the player's own threads can move along.
        while (!player.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(1);
        }
        assertTrue(player.isFinishing());
        assertEquals(Player.STATE_ENDED, exoPlayer.getPlaybackState());
        // 3 segments of 16 frames of 1024 samples, 16-bit mono: every frame reached the speaker.
        assertEquals(3 * 16 * 1024 * 2, played.get());
        // Carries the activity through the rest of its lifecycle after the test has finished.
        controller.pause().stop().destroy();
    }

    @Test
    public void aGalleryPhotoIsSentWithProgressThenSuccess() throws Exception {
        // The permission is granted on the application before any screen asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The mapping lets the .jpg file resolve to image/jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        byte[] photo = new byte[6000];
        // The fixed seed makes the bytes repeatable; they are compared byte for byte with the
        // server's copy at the end.
        new Random(7).nextBytes(photo);
        Uri picked = galleryPhoto(photo);

        // The photo page's popup: choose from the gallery.
        SubmitContentPopup popup = Robolectric.setupActivity(SubmitContentPopup.class);
        assertEquals("Send us your weather photos.", ((TextView) popup.findViewById(R.id.infoText)).getText().toString());
        popup.findViewById(R.id.sendPicture).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(popup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // Hands the content URI back as the gallery's result. The popup then finishes and starts
        // the submission screen with the intent read next.
        shadowOf(popup).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(popup.isFinishing());
        Intent send = shadowOf(popup).getNextStartedActivity();

        // The submission screen: the form, then the photo's place on the picker's map.
        UserContentSubmissionActivity screen = Robolectric.buildActivity(UserContentSubmissionActivity.class, send).setup().get();
        assertEquals("Send a Photo", screen.getTitle().toString());
        ((EditText) screen.findViewById(R.id.ugcName)).setText("Dana Reyes");
        ((EditText) screen.findViewById(R.id.ugcEmail)).setText("dana@example.org");
        ((EditText) screen.findViewById(R.id.ugcDescription)).setText("Shelf cloud over the lake");
        // Before a place is picked, the place label shows the device-location text.
        assertEquals(app.getString(R.string.ugcPlaceDevice), ((TextView) screen.findViewById(R.id.ugcPlace)).getText().toString());
        screen.findViewById(R.id.ugcPickPlace).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is built from the intent the screen asked for, and its result is fed back by
        // hand.
        LocationPicker picker = Robolectric.buildActivity(LocationPicker.class, pick.intent).setup().get();
        LatLng tapped = tapMap(picker);
        picker.findViewById(R.id.okButton).performClick();
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Coordinates are truncated toward zero to six decimals. For example, 37.7273456 becomes
        // 37727345 × 1e-6 = 37.727345, and −89.2167891 becomes −89.216789.
        assertEquals(app.getString(R.string.ugcPlaceChosen, (int) (tapped.latitude * 1e6) * 1e-6, (int) (tapped.longitude * 1e6) * 1e-6),
                ((TextView) screen.findViewById(R.id.ugcPlace)).getText().toString());

        screen.findViewById(R.id.ugcSubmit).performClick();
        assertTrue(screen.isFinishing());
        // Submitting finishes the screen and starts the upload service. The intent is taken from
        // the application's started-service queue.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(ImageUploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals("weather-photos", upload.getStringExtra("bucket"));
        // The coordinates must match the tapped point within 1e-5 degree.
        assertEquals(tapped.latitude, upload.getDoubleExtra("latitude", 0), 1e-5);
        assertEquals(tapped.longitude, upload.getDoubleExtra("longitude", 0), 1e-5);

        // The IntentService is run on the test thread from create to destroy, so every
        // notification has been posted by the next line.
        Robolectric.buildIntentService(ImageUploadService.class, upload).create().handleIntent().destroy();

        // Progress under 101 (indeterminate first, then rising to full), then success under 102.
        List<Pair<Integer, Notification>> posted = RecordingNotificationManager.POSTED;
        // The sequence is: first an indeterminate post under 101; then posts under 101 whose
        // progress rises strictly toward a maximum of 20; last, one post under 102.
        assertEquals(101, (int) posted.get(0).first);
        assertTrue(posted.get(0).second.extras.getBoolean(NotificationCompat.EXTRA_PROGRESS_INDETERMINATE));
        int last = -1;
        // The sublist leaves out the first post and the last one.
        for (Pair<Integer, Notification> progress : posted.subList(1, posted.size() - 1)) {
            assertEquals(101, (int) progress.first);
            assertEquals(20, progress.second.extras.getInt(NotificationCompat.EXTRA_PROGRESS_MAX));
            assertTrue(progress.second.extras.getInt(NotificationCompat.EXTRA_PROGRESS) > last);
            last = progress.second.extras.getInt(NotificationCompat.EXTRA_PROGRESS);
        }
        // last still being −1 here would mean no progress post came between the first and the
        // last.
        assertEquals(20, last);
        assertTrue(posted.size() > 3);
        // The progress notification has been cancelled by the time the result is posted.
        assertNull(shadowOf(notifications).getNotification(101));
        Notification done = posted.get(posted.size() - 1).second;
        assertEquals(102, (int) posted.get(posted.size() - 1).first);
        assertEquals(app.getString(R.string.uploadSuccess), done.extras.getString(Notification.EXTRA_TEXT));
        // A channel has to exist for the notification's channel id.
        assertNotNull(notifications.getNotificationChannel(done.getChannelId()));
        assertEquals(LandingPageActivity.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

        // The server has the photo at the address it answered with.
        Matcher uploaded = Pattern.compile("Upload complete: (\\S+)").matcher(log());
        assertTrue(uploaded.find());
        assertTrue(uploaded.group(1).contains("/ugc/files/weather-photos/"));
        // Downloads the file from that address and checks it matches what was written.
        try (InputStream in = new URL(uploaded.group(1)).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void aRefusedUploadEndsInTheFailureNotificationThatOpensTheAppWithItsMessage() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        // Four bytes are enough for this test, because the upload is refused.
        Uri picked = galleryPhoto(new byte[] {1, 2, 3, 4});
        // A key of this test's own, issued by the keystore, which the server then withdraws.
        String host = app.getString(R.string.hostName);
        String appKey = app.getString(R.string.baronKeystoreKey);
        // resetAccessKey makes the keystore issue a new key, and the stored key's first field is
        // that issued key. Revoking it makes the server refuse the upload.
        app.resetAccessKey(app.getString(R.string.privateAccessKey));
        String issued = app.getPrefsDatabase().getAuth(host, appKey).first;
        ReplacementServer.revoke(issued);

        Intent upload = new Intent(app, ImageUploadService.class)
                .putExtra("uri", picked).putExtra("name", "Dana Reyes").putExtra("email", "dana@example.org")
                .putExtra("desc", "Hail").putExtra("bucket", "weather-photos")
                .putExtra("latitude", 37.7273).putExtra("longitude", -89.2167);
        // Builds the upload intent by hand, bypassing the screens, and runs the service
        // synchronously.
        Robolectric.buildIntentService(ImageUploadService.class, upload).create().handleIntent().destroy();

        Pair<Integer, Notification> last = RecordingNotificationManager.POSTED.get(RecordingNotificationManager.POSTED.size() - 1);
        assertEquals(102, (int) last.first);
        assertEquals("Upload failed", last.second.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notifications.getNotificationChannel(last.second.getChannelId()));
        Intent opens = shadowOf(last.second.contentIntent).getSavedIntent();
        assertEquals(LandingPageActivity.class.getName(), opens.getComponent().getClassName());
        // Opening the failure notification asks the landing page to show the uploadFailed message.
        assertEquals(R.string.uploadFailed, opens.getIntExtra("requestedPopupMessage", 0));
        // The progress notification is removed even though the upload failed.
        assertNull(shadowOf(notifications).getNotification(101));
        // The refusal named the key as invalid, so the app holds a new one.
        assertNotEquals(issued, app.getPrefsDatabase().getAuth(host, appKey).first);
    }

    @Test
    public void aPushWhileTheAppRunsPostsANotificationThatOpensTheAppOnItsPage() throws Exception {
        // The landing activity is running while the push arrives.
        Robolectric.buildActivity(LandingPageActivity.class).setup();
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(
                new LatLng(37.7273, -89.2167), "Home", null, "Carbondale, IL"));
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(
                new LatLng(40.5887, -83.1285), "Cabin", null, "Marion, OH"));
        // Cabin was added second, so it is taken from index 1 and its uuid is used in the push.
        BSLocationModel cabin = BSFavLocManager.getInstance().getLocations().get(1);

        // As FCM hands it over: the data payload beside the keys of the delivery itself.
        Bundle push = new Bundle();
        push.putString("from", "1234567890");
        push.putString("google.message_id", "0:1500000000000000%abc");
        push.putString("message", "Severe Thunderstorm Warning for Cabin until 6:45 PM");
        push.putString("type", "std-forecast");
        // "locations" is a JSON array of place uuids, written as a string.
        push.putString("locations", "[\"" + cabin.getUuid() + "\"]");
        BSFirebaseMessagingService service = Robolectric.setupService(BSFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(push));
        // Runs any work the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The service posts under this id; the web-push test reads the same id.
        Notification notification = shadowOf(notifications).getNotification(28193);
        assertEquals("Severe Thunderstorm Warning for Cabin until 6:45 PM", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(LandingPageActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(TabController.TabType.STD_FORECAST.toString(), opens.getStringExtra("tab"));
        assertTrue(opens.getBooleanExtra("openedFromPush", false));
        assertTrue(app.startingFromPush);
        // Reads the SDK's alerted coordinates by reflection. Only Cabin's latitude is expected.
        LatLng[] alerted = alertLocations();
        assertEquals(1, alerted.length);
        assertEquals(40.5887, alerted[0].latitude, 1e-9);

        // With alerts on, the app also fetches the notices of the alerted places.
        SdkTestSupport.Outcome outcome = new SdkTestSupport.Outcome();
        // Alerts are enabled and confirmed before the second push, so that push also stores alert
        // notices.
        BaronForecast.getInstance().enableAlerts(outcome);
        outcome.await();
        push.putString("message", "Tornado Warning for Home until 7:15 PM");
        service.onMessageReceived(new RemoteMessage(push));
        // Waits until the notices are stored. The second notification replaces the first under the
        // same id.
        SdkTestSupport.idleUntil(() -> !BSAlertStorageManager.getInstance().getAlerts().isEmpty());
        assertEquals("Tornado Warning for Home until 7:15 PM",
                shadowOf(notifications).getNotification(28193).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aWebPushOpensItsAddressOrWithoutOneTheWebPage() throws Exception {
        String safety = "http://localhost:18473/pages/safety.html";
        String own = app.config.getPageByType(TabController.TabType.STD_WEB).url;
        // The first pass sends an address; the second sends null, so the page falls back to its
        // configured URL. The app state carries over between passes.
        for (String address : new String[]{safety, null}) {
            Bundle push = new Bundle();
            push.putString("type", "std-web");
            push.putString("dataURL", address);
            Robolectric.setupService(BSFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
            // The notification's content intent is used to launch the landing activity, as a tap
            // on it would.
            Intent opens = shadowOf(shadowOf(notifications).getNotification(28193).contentIntent).getSavedIntent();
            LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, opens).setup().get();
            WebView web = (WebView) LandingPageTest.page(landing).getView();
            assertEquals(address != null ? address : own, shadowOf(web).getLastLoadedUrl());
            // Picked again from the navigation, the page shows its own address.
            app.tabController.requestTab(TabController.TabType.STD_WEB);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(own, shadowOf((WebView) LandingPageTest.page(landing).getView()).getLastLoadedUrl());
        }
    }

    @Test
    public void aNewTokenReachesTheSdkAndTheServerIsPinged() throws Exception {
        SdkTestSupport.Outcome outcome = new SdkTestSupport.Outcome();
        BaronForecast.getInstance().enableAlerts(outcome);
        outcome.await();
        // Before any token is sent, the server's subscriber record has no ping.
        assertFalse(subscriber().has("last_ping"));

        Robolectric.setupService(BSFirebaseMessagingService.class).onNewToken("token-after-reinstall");
        assertEquals("token-after-reinstall", BaronForecast.getInstance().getDeviceToken());
        // The token update and the ping go out side by side; ask until both have arrived.
        JSONObject subscriber = subscriber();
        // Polls up to 50 times at 100 ms intervals, about 5 seconds, until both the ping and the
        // new token are on the server.
        for (int i = 0; i < 50 && !(subscriber.has("last_ping")
                && "token-after-reinstall".equals(subscriber.optString("delivery_token"))); i++) {
            Thread.sleep(100);
            subscriber = subscriber();
        }
        assertTrue(subscriber.toString(), subscriber.has("last_ping"));
        assertEquals("token-after-reinstall", subscriber.getString("delivery_token"));
    }

    // region Helpers

    /** A photo in the pictures folder, as the gallery hands it over: a content URI. */
    private Uri galleryPhoto(byte[] content) throws Exception {
        // On a device this is the public pictures folder; Robolectric puts that one elsewhere.
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/Weather Images");
        // The folder may already exist from an earlier test; mkdirs creates it otherwise.
        assertTrue(folder.isDirectory() || folder.mkdirs());
        File file = new File(folder, "storm.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // FileProvider keeps the roots it found for the process; each test here has new folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The authority string has to match the provider declared for the app for the URI to
        // resolve.
        return FileProvider.getUriForFile(app, "com.wsil.android.weather.provider", file);
    }

    /** Taps the picker's map a third of the way in; returns the point under the tap. */
    private static LatLng tapMap(LocationPicker picker) {
        GoogleMap[] map = new GoogleMap[1];
        MapView view = picker.findViewById(R.id.map1);
        view.getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        // Taps one third of the way across and down the map view.
        Point at = new Point(view.getWidth() / 3, view.getHeight() / 3);
        // The point is projected before the touch, so the return value is the coordinate under the
        // tap.
        LatLng point = map[0].getProjection().fromScreenLocation(at);
        long now = SystemClock.uptimeMillis();
        // A down and an up event at the same point, 50 ms apart, make a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        return point;
    }

    private String log() throws Exception {
        // Reads the SDK's whole log file from the app's private files as UTF-8. Upload results are
        // parsed from it.
        try (InputStream in = app.openFileInput(Logger.LOG_FILE)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The subscriber as the alerts server holds it, from the reply to the SDK's activation call
     * (its ServerApi is package-private, hence reflection).
     */
    private static JSONObject subscriber() throws Exception {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        Class<?> serverApi = Class.forName("com.sybemex.forecastsdk.controllers.ServerApi");
        Method getInstance = serverApi.getDeclaredMethod("getInstance");
        Method activate = serverApi.getDeclaredMethod("activate", PostCompletionHandler.class);
        getInstance.setAccessible(true);
        activate.setAccessible(true);
        // The handler stores the reply when it succeeds and throws an AssertionError when the call
        // fails.
        activate.invoke(getInstance.invoke(null), new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                reply.set(json);
            }

            @Override
            public void onFailure(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        // Waits until the reply arrives, then returns its "subscriber" object.
        SdkTestSupport.idleUntil(() -> reply.get() != null);
        return reply.get().getJSONObject("subscriber");
    }

    private static LatLng[] alertLocations() throws Exception {
        // Reads the SDK singleton's private alertLocations field directly.
        Field field = BaronForecast.class.getDeclaredField("alertLocations");
        field.setAccessible(true);
        return (LatLng[]) field.get(BaronForecast.getInstance());
    }

    // endregion
}
