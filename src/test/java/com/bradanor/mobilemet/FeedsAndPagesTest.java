/*
 * Robolectric tests of the feed pages and web pages, run against the replacement server on
 * localhost port 18473. Feeds are stored by running FeedService as the app starts it, writing into
 * the FeedProvider that setUp registers under its authority. Each page is a fragment given the
 * page_id of the config's page of its type. The checks read what the views hold: list rows, pager
 * positions, loaded URLs and HTML, evaluated scripts and the intents the pages start. Loader and
 * observer work is awaited with SdkTestSupport.idleUntil or by idling the main looper.
 */
package com.bradanor.mobilemet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.bradanor.mobilemet.activities.TabletArticlesActivity;
import com.bradanor.mobilemet.activities.WebViewActivity;
import com.bradanor.mobilemet.fragments.AdViewFragment;
import com.bradanor.mobilemet.models.Feed;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController.TabType;
import com.bradanor.mobilemet.modules.config.models.pages.CategoriesPageModel;
import com.bradanor.mobilemet.modules.home.utils.DialogFactory;
import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;
import com.bradanor.mobilemet.services.FeedService;
import com.bradanor.mobilemet.views.RSSArticleView;
import com.bradanor.mobilemet.views.rss.TabletCategories;
import com.bradanor.mobilemet.views.rss.TabletCategoriesView;
import com.bradanor.mobilemet.views.tiles.TabletArticlesViewPager;
import com.bradanor.mobilemet.views.twitter.TabletTwitterView;
import com.bradanor.mobilemet.views.web.TabletArticlesWebView;
import com.bradanor.mobilemet.views.web.WebPageView;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import com.wsil.android.weather.R;
import com.sun.net.httpserver.HttpServer;
import com.wsil.android.weather.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The news page, the article reader, the web pages and the twitter page, with the replacement
 * server's feeds and pages.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsAndPagesTest {
    /**
     * The feed URLs as FeedService writes them in its up-to-date log messages.
     */
    private static final String LOCAL = "http://localhost:18473/feeds/local.xml";
    private static final String WEATHER = "http://localhost:18473/feeds/weather.xml";

    private SybeMexApplication app;

    @Before
    public void setUp() {
        app = (SybeMexApplication) RuntimeEnvironment.getApplication();
        TestServer.start();
        // Registers the provider under the app's authority, so the service, the page loaders and
        // the test's insert all reach the same store.
        Robolectric.setupContentProvider(FeedProvider.class, "com.wsil.android.weather.feedprovider");
    }

    @Test
    public void theNewsPageShowsEachCategorysStoriesNewestFirst() throws Exception {
        // Fills the provider before the page opens, so its loaders find stories straight away.
        refreshFeeds();
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        TabletCategories news = showPage(host, new TabletCategories(), TabType.STD_RSS);

        // On a phone the action bar's list moves between the categories.
        ActionBar actionBar = host.getSupportActionBar();
        // On the phone layout the action bar shows a list with one entry per category.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        assertEquals(2, actionBar.getNavigationItemCount());
        assertEquals(List.of("Road work narrows Main Street", "River walk opens after repairs",
                "Library adds evening hours"), titles(category(news, 1)));

        ViewPager pager = news.getView().findViewById(R.id.categoriesViewPager);
        // Moving the pager moves the action bar's selection with it.
        pager.setCurrentItem(1);
        assertEquals(1, actionBar.getSelectedNavigationIndex());
        assertEquals(List.of("Storms likely this weekend", "Heat wave ends on Thursday"), titles(category(news, 2)));
        // The ad is a child fragment of the page, in adContainer.
        assertTrue(news.getChildFragmentManager().findFragmentById(R.id.adContainer) instanceof AdViewFragment);

        // The second refresh sends the validators of the first; the server has nothing newer.
        ShadowLog.clear();
        // Logs were cleared just before, so only this refresh's messages can match.
        refreshFeeds();
        assertTrue(logged("Feed " + LOCAL + " is up to date"));
        assertTrue(logged("Feed " + WEATHER + " is up to date"));
        // Counts are unchanged, so the second refresh added no copies.
        assertEquals(3, titles(category(news, 1)).size());
        assertEquals(2, titles(category(news, 2)).size());

        // A story stored after the others, dated now, shows first.
        ContentValues story = new ContentValues();
        // No date is put in these values, yet the story must sort above the served ones.
        story.put(FeedProvider.Items.GUID, "bridge-reopens");
        story.put(FeedProvider.Items.FEED, 1);
        story.put(FeedProvider.Items.TITLE, "Bridge reopens");
        app.getContentResolver().insert(FeedProvider.Items.CONTENT_URI, story);
        TabletCategoriesView local = category(news, 1);
        // The wait ends once the page's list reloads with four rows.
        SdkTestSupport.idleUntil(() -> titles(local).size() == 4);
        assertEquals("Bridge reopens", titles(local).get(0));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsTheNewsPageHasTabsAndTheArticlePageShowsTheNewestArticle() throws Exception {
        refreshFeeds();
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        showPage(host, new TabletCategories(), TabType.STD_RSS);
        ActionBar actionBar = host.getSupportActionBar();
        // At 600dp wide the same page uses action bar tabs, labelled with the category names.
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, actionBar.getNavigationMode());
        assertEquals(2, actionBar.getTabCount());
        assertEquals("Weather", actionBar.getTabAt(1).getText().toString());

        // The blog's items show as their own pages.
        AppCompatActivity other = Robolectric.setupActivity(AppCompatActivity.class);
        // A second host, since the article page is a separate page of type STD_RSS_ARTICLE.
        RSSArticleView article = showPage(other, new RSSArticleView(), TabType.STD_RSS_ARTICLE);
        WebView web = (WebView) article.getView();
        String newest = "http://localhost:18473/articles/weather/storms-this-weekend.html";
        // The page loads its newest story's URL once its loader returns; the wait covers that.
        SdkTestSupport.idleUntil(() -> newest.equals(shadowOf(web).getLastLoadedUrl()));
        // The served page is checked directly, since Robolectric's WebView does not fetch
        // anything.
        assertTrue(fetch(newest).contains("<h1>Storms likely this weekend</h1>"));
        // onPageFinished is called by hand; the script it evaluates carries 760px on this tablet
        // layout, against 16px on the phone below.
        shadowOf(web).getWebViewClient().onPageFinished(web, newest);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("760px"));

        // Share sends the story's URL as the text and its title as the subject.
        article.onOptionsItemSelected(new RoboMenuItem(R.id.shareArticle));
        Intent share = shadowOf(other).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(newest, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Storms likely this weekend", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aNewsPageWithoutCategoriesOpensWithoutTabs() {
        ((CategoriesPageModel) app.config.getPageByType(TabType.STD_RSS)).feed_list.clear();
        // The config's feed list was emptied just above, before the page reads it.
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        TabletCategories news = showPage(host, new TabletCategories(), TabType.STD_RSS);
        assertEquals(0, host.getSupportActionBar().getTabCount());
        assertEquals(0, ((ViewPager) news.getView().findViewById(R.id.categoriesViewPager)).getAdapter().getCount());
    }

    @Test
    public void aTappedStoryOpensTheReaderWithNextPreviousFontSizeAndShare() throws Exception {
        refreshFeeds();
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        TabletCategories news = showPage(host, new TabletCategories(), TabType.STD_RSS);
        ListView list = category(news, 1).getListView();
        ListAdapter rows = list.getAdapter();
        // Clicks the second row through the list, as a tap reaches the list's click listener.
        list.performItemClick(rows.getView(1, null, list), 1, rows.getItemId(1));

        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(TabletArticlesActivity.class.getName(), open.getComponent().getClassName());
        Bundle args = open.getBundleExtra("fragmentArgs");
        // The reader receives the feed, the row's item id and the page id in a bundle under
        // fragmentArgs.
        assertEquals(1, args.getLong("feed"));
        assertEquals(rows.getItemId(1), args.getLong("item"));
        assertEquals(app.config.getPageId(app.config.getPageByType(TabType.STD_RSS)), args.getInt("page_id"));

        // The reader is built from exactly the intent the list started.
        TabletArticlesActivity reader = Robolectric.buildActivity(TabletArticlesActivity.class, open).setup().get();
        TabletArticlesViewPager articles = (TabletArticlesViewPager) reader.getSupportFragmentManager()
                .findFragmentByTag("articles_view_pager");
        ViewPager pager = articles.getView().findViewById(R.id.articlesViewPager);
        // The pager fills once the reader's loader returns the feed's three stories.
        SdkTestSupport.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        // It opens on the tapped story, at position 1.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(reader.getSupportFragmentManager().findFragmentById(R.id.adContainer) instanceof AdViewFragment);

        String html = articleHtml(articles, "River walk opens after repairs");
        // The story's image, author and body are all built into the article's HTML.
        assertTrue(html.contains("<img width=\"100%%\" src=\"http://localhost:18473/feeds/images/river.png\"/>"));
        assertTrue(html.contains("<div id=\"author\">Parks Reporter</div>"));
        assertTrue(html.contains("The new railings run the full length of the path."));

        RoboMenu menu = new RoboMenu(reader);
        // Calls the fragment's menu creation directly so its items can be checked.
        articles.onCreateOptionsMenu(menu, new MenuInflater(reader));
        for (int id : new int[]{R.id.articleNext, R.id.articlePrev, R.id.fontInc, R.id.fontDec, R.id.shareArticle}) {
            assertNotNull(menu.findItem(id));
        }

        shadowOf(reader).clickMenuItem(R.id.articleNext);
        assertEquals(2, pager.getCurrentItem());
        // Idles so the newly shown page's fragment is created and loaded before its HTML is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The oldest story has no image, and gets none.
        assertFalse(articleHtml(articles, "Library adds evening hours").contains("<img"));

        // Two steps back from 2 reach 0, the newest story.
        shadowOf(reader).clickMenuItem(R.id.articlePrev);
        shadowOf(reader).clickMenuItem(R.id.articlePrev);
        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idle();

        // One step raises the stored zoom from the default 100 to 150, so a step is 50, and one
        // decrease brings it back to 100.
        shadowOf(reader).clickMenuItem(R.id.fontInc);
        assertEquals(150, reader.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("articles.webview.zoomlevel", 100));
        WebView first = articleView(articles, "Road work narrows Main Street");
        assertEquals(150, first.getSettings().getTextZoom());
        shadowOf(reader).clickMenuItem(R.id.fontDec);
        assertEquals(100, first.getSettings().getTextZoom());

        // After an article loads, the phone script runs on it; its links open in the browser.
        shadowOf(first).getWebViewClient().onPageFinished(first, "about:blank");
        assertTrue(shadowOf(first).getLastEvaluatedJavascript().contains("16px"));
        // true means the web view does not follow the link itself; the reader starts a VIEW intent
        // instead.
        assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, "http://localhost:18473/pages/about.html"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(reader).getNextStartedActivity().getAction());

        shadowOf(reader).clickMenuItem(R.id.shareArticle);
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Back at position 0, share gives the first story's URL.
        assertEquals("http://localhost:18473/articles/local/road-work-main-street.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theBlogOpenedBeforeItsFeedIsStoredShowsTheStoriesOnceStoredAndKeepsItsPlace() throws Exception {
        // As a std-rss-article push opens it, on its story.
        String heatWave = "http://localhost:18473/articles/weather/heat-wave-ends.html";
        // The extras a push carries: the tab type and the story URL.
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, new Intent(app, LandingPageActivity.class)
                .putExtra("tab", TabType.STD_RSS_ARTICLE.toString()).putExtra("dataURL", heatWave)).setup().get();
        // LandingPageTest.page returns the page fragment the landing screen shows.
        Fragment blog = LandingPageTest.page(landing);
        ViewPager pager = blog.getView().findViewById(R.id.articlesViewPager);
        // The first load finishes while the provider is still empty, hence a pager with no pages.
        SdkTestSupport.idleUntil(() -> !LoaderManager.getInstance(blog).hasRunningLoaders());
        assertEquals(0, pager.getAdapter().getCount());

        refreshFeeds();
        // After the refresh the page's loader picks up the two weather stories.
        SdkTestSupport.idleUntil(() -> pager.getAdapter().getCount() == 2);
        // Position 1 is the pushed story, the older of the two, since the newest comes first.
        assertEquals(1, pager.getCurrentItem());
        // Steps to position 0 before a reload, to see whether the reload moves back to the pushed
        // story.
        shadowOf(landing).clickMenuItem(R.id.articlePrev);
        // A later load leaves the pager on the story that shows.
        AtomicBoolean loaded = new AtomicBoolean();
        // The observer flags the adapter's next change, which marks when the reload below has
        // landed.
        pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                loaded.set(true);
            }
        });
        // Sends the provider's change notice by hand to force that reload.
        landing.getContentResolver().notifyChange(FeedProvider.CONTENT_OBSERVER_URI, null);
        SdkTestSupport.idleUntil(loaded::get);
        // Still 0: the reload keeps the story on show rather than jumping back to the pushed one.
        assertEquals(0, pager.getCurrentItem());
        shadowOf(landing).clickMenuItem(R.id.shareArticle);
        Intent share = shadowOf(landing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://localhost:18473/articles/weather/storms-this-weekend.html", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(landing).clickMenuItem(R.id.articleNext);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void theWebPageLoadsItsPageInTheTabTheActivityAndTheTabletDialog() throws Exception {
        // The STD_WEB page's URL, first checked to be served by the replacement server.
        String about = app.config.getPageByType(TabType.STD_WEB).url;
        assertTrue(fetch(about).contains("<h1>About Us</h1>"));

        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        WebPageView tab = showPage(host, new WebPageView(), TabType.STD_WEB);
        WebView web = (WebView) tab.getView();
        // The tab loads the config's URL as it stands.
        assertEquals(about, shadowOf(web).getLastLoadedUrl());
        // Its links stay in the page.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:18473/pages/safety.html"));

        String safety = app.config.getPageByType(TabType.STD_EXT_WEB).url;
        // provideIntent carries the title and the URL; the activity shows the title and hosts the
        // page in webPageFrame.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.provideIntent(app, "Storm Safety", safety)).setup().get();
        assertEquals("Storm Safety", activity.getTitle().toString());
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.webPageFrame);
        assertEquals(safety, shadowOf((WebView) page.getView()).getLastLoadedUrl());

        // The tablet form: the same page inside a dialog fragment.
        DialogFactory.showWebViewDialog("About Us", about, host);
        // Idles so the dialog's fragment transaction runs.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("web_view_dialog");
        assertTrue(dialog.getDialog().isShowing());
        // The page is a child of the dialog fragment, not of the host.
        Fragment inDialog = dialog.getChildFragmentManager().findFragmentById(R.id.webPageFrame);
        assertEquals(about, shadowOf((WebView) inDialog.getView()).getLastLoadedUrl());
    }

    @Test
    public void theTwitterPageLoadsItsTimeline() throws Exception {
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        TabletTwitterView twitter = showPage(host, new TabletTwitterView(), TabType.STD_TWITTER);
        WebView web = (WebView) twitter.getView();
        String timeline = "http://localhost:18473/twitter/timeline.html";
        // The twitter page loads its timeline from the replacement server.
        assertEquals(timeline, shadowOf(web).getLastLoadedUrl());

        String html = fetch(timeline);
        // split gives one more piece than there are tags: "a<li>b<li>c<li>d" splits into four
        // pieces for three tags.
        assertEquals(3, html.split("<li>").length - 1);
        // The timeline shows post times relative to now.
        assertTrue(html.contains("8 min ago"));
        // A post's link opens in the browser.
        String link = "http://localhost:18473/articles/weather/storms-this-weekend.html";
        assertTrue(html.contains("<a href=\"" + link + "\">"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // The browser intent's data is the link itself.
        assertEquals(link, shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFeedTheServerDoesNotHaveIsAnError() {
        // A URL the server lacks comes back as status_error in the result rather than as a thrown
        // exception.
        Feed.LoadResult result = Feed.download("http://localhost:18473/feeds/missing.xml", null, null, false);
        assertEquals(Feed.LoadResult.status_error, result.code);
    }

    @Test
    public void aFeedCutShortIsAnErrorAndAnImageWithoutASizeKeepsItsItem() throws Exception {
        String rss = "<rss><channel><item><title>Hail</title>"
                + "<media:thumbnail url=\"http://localhost/hail.png\" width=\"\" height=\"90\"/></item></channel></rss>";
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/", exchange -> {
            // /cut.xml stops the body just before </item>, leaving the item and the document
            // unclosed; every other path gets the whole feed.
            String feed = exchange.getRequestURI().getPath().equals("/cut.xml") ? rss.substring(0, rss.indexOf("</item>")) : rss;
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            // The length is sent with the headers, so the cut body is still a complete HTTP
            // response and only its XML is broken.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        try {
            String base = "http://localhost:" + site.getAddress().getPort();
            Feed.LoadResult whole = Feed.download(base + "/whole.xml", null, null, true);
            assertEquals(Feed.LoadResult.status_ok, whole.code);
            // The empty width does not drop the item, and its thumbnail URL is kept.
            assertEquals("http://localhost/hail.png", whole.feed.items.get(0).getThumbnail());
            assertEquals(Feed.LoadResult.status_error, Feed.download(base + "/cut.xml", null, null, true).code);
        } finally {
            // Stops the server even when an assert fails.
            site.stop(0);
        }
    }

    // region Helpers

    /** Runs a refresh as the service does when a feed page asks for one. */
    private void refreshFeeds() throws InterruptedException {
        // refresh only starts the service; Robolectric records the intent without running it.
        FeedService.refresh(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FeedService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the recorded intent and runs its start command by hand.
        FeedService service = Robolectric.buildService(FeedService.class, started).create().startCommand(0, 1).get();
        // The refresh is done once the service stops itself.
        SdkTestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Shows the page as the app does: the fragment with the page_id of the config's page. */
    private <T extends Fragment> T showPage(AppCompatActivity host, T fragment, TabType type) {
        Bundle args = new Bundle();
        // page_id is how the fragment finds its page in the config.
        args.putInt("page_id", app.config.getPageId(app.config.getPageByType(type)));
        fragment.setArguments(args);
        // commitNow adds the fragment at once, and idling the looper then runs the work it posted.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** The news page's category of that feed, once its stories have loaded. */
    private TabletCategoriesView category(TabletCategories news, long feed) throws InterruptedException {
        // A one-element array, since the lambda cannot assign a local variable.
        TabletCategoriesView[] found = new TabletCategoriesView[1];
        SdkTestSupport.idleUntil(() -> {
            for (Fragment fragment : news.getChildFragmentManager().getFragments()) {
                // Requires a matching feed argument, a created view and at least one row, so a
                // caller never gets a category that is still loading.
                if (fragment instanceof TabletCategoriesView && fragment.getArguments().getLong("feed") == feed
                        && fragment.getView() != null && ((TabletCategoriesView) fragment).getListAdapter().getCount() > 0) {
                    found[0] = (TabletCategoriesView) fragment;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The titles the category's rows show, top to bottom. */
    private static List<String> titles(TabletCategoriesView category) {
        ListView list = category.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter rather than read from the screen, so rows out
            // of view count too.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        }
        return titles;
    }

    private static WebView articleView(TabletArticlesViewPager articles, String title) {
        for (Fragment fragment : articles.getChildFragmentManager().getFragments()) {
            // Articles are matched by the title argument they were created with; only fragments
            // the pager has already made are searched.
            if (fragment instanceof TabletArticlesWebView && title.equals(fragment.getArguments().getString("title"))) {
                return (WebView) fragment.getView();
            }
        }
        throw new AssertionError("No article " + title);
    }

    private static String articleHtml(TabletArticlesViewPager articles, String title) {
        // The HTML the article last loaded through loadDataWithBaseURL.
        return shadowOf(articleView(articles, title)).getLastLoadDataWithBaseURL().data;
    }

    private static boolean logged(String message) {
        // Only lines tagged FeedService count, and the message must match in full.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FeedService")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // endregion
}
