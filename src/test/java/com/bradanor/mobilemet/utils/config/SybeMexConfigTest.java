package com.bradanor.mobilemet.utils.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController.TabType;
import com.bradanor.mobilemet.modules.config.models.FeedConfigModel;
import com.bradanor.mobilemet.modules.config.models.pages.CategoriesPageModel;
import com.bradanor.mobilemet.modules.config.models.pages.HomePageModel;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.config.models.pages.RSSArticlePageModel;
import com.bradanor.mobilemet.modules.config.models.pages.UGCPageModel;
import com.bradanor.mobilemet.modules.config.models.tiles.AdTileModel;
import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;
import com.bradanor.mobilemet.modules.config.models.tiles.MapTileModel;
import com.bradanor.mobilemet.modules.config.models.tiles.WebViewTileModel;
import com.wsil.android.weather.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Set;

/**
 * The pages and feeds of the shipped config, their look-ups, and a downloaded copy taking the
 * shipped one's place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SybeMexApplication.class)
public class SybeMexConfigTest {
    private static final String LOCAL_FEED = "http://localhost:18473/feeds/local.xml";
    private static final String WEATHER_FEED = "http://localhost:18473/feeds/weather.xml";

    private SybeMexApplication app;

    @Before
    public void setUp() {
        app = (SybeMexApplication) RuntimeEnvironment.getApplication();
    }

    private static Set<TabType> pageTypes(SybeMexConfig config) {
        Set<TabType> types = EnumSet.noneOf(TabType.class);
        for (PageModel page : config.pages) {
            types.add(page.getType());
        }
        return types;
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void theShippedConfigHasAPageOfEveryKindWithItsTilesAndFeeds() {
        SybeMexConfig config = new SybeMexConfig();

        assertEquals(EnumSet.allOf(TabType.class), pageTypes(config));
        assertEquals(TabType.STD_TILES, config.pages.get(0).getType());
        assertEquals("Home", config.pages.get(0).getMenuTitle());

        HomePageModel home = (HomePageModel) config.getPageByType(TabType.STD_TILES);
        Set<HomeTile.Type> tileTypes = EnumSet.noneOf(HomeTile.Type.class);
        for (HomeTile tile : home.tiles) {
            tileTypes.add(tile.getType());
            assertEquals(tile.getType() == HomeTile.Type.STD_MAP, tile instanceof MapTileModel);
            assertEquals(tile.getType() == HomeTile.Type.STD_ADS, tile instanceof AdTileModel);
        }
        assertEquals(EnumSet.allOf(HomeTile.Type.class), tileTypes);
        assertEquals(HomeTile.Type.STD_CONDITIONS, home.tiles.get(0).getType());
        assertEquals(HomeTile.TileSize.FULL, home.tiles.get(0).getSize());
        assertEquals("Radar", home.tiles.get(1).getLabel());
        assertEquals(HomeTile.TileSize.HALF, home.tiles.get(1).getSize());
        AdTileModel ad = (AdTileModel) home.tiles.get(3);
        assertEquals(AdTileModel.AdTileSize.STANDARD, ad.getAdSize());
        assertEquals("/00000/AD_UNIT_PLACEHOLDER_2", ad.getUnit());
        WebViewTileModel web = (WebViewTileModel) home.tiles.get(4);
        assertEquals(HomeTile.Type.STD_WEB, web.getType());
        assertEquals("About Us", web.getLabel());
        assertEquals("http://localhost:18473/pages/about.html", web.www.url);
        assertEquals("http://localhost:18473/pages/safety.html", ((WebViewTileModel) home.tiles.get(5)).www.url);
        assertEquals("/00000/AD_UNIT_PLACEHOLDER_1", home.ad_list.get(0).getAdNetworkKey());

        assertEquals(2, config.getPageByType(TabType.STD_FORECAST).ad_list.size());
        assertEquals(0, config.getPageByType(TabType.STD_ALERTS).ad_list.size());
        assertEquals("http://localhost:18473/pages/about.html", config.getPageByType(TabType.STD_WEB).url);
        assertEquals("http://localhost:18473/pages/safety.html", config.getPageByType(TabType.STD_EXT_WEB).url);
        assertEquals("http://localhost:18473/media/stream.m3u8", config.getPageByType(TabType.STD_MEDIA).url);
        assertEquals("http://localhost:18473/twitter/timeline.html", config.getPageByType(TabType.STD_TWITTER).url);

        CategoriesPageModel news = (CategoriesPageModel) config.getPageByType(TabType.STD_RSS);
        assertEquals("News", news.title);
        assertEquals(2, news.feed_list.size());
        assertEquals("Local", news.feed_list.get(0).category);
        assertEquals(LOCAL_FEED, news.feed_list.get(0).feed.url);
        assertEquals("content", news.feed_list.get(0).feed.item_display);
        assertEquals("Weather", news.feed_list.get(1).category);
        assertEquals(WEATHER_FEED, news.feed_list.get(1).feed.url);
        assertNull(news.feed_list.get(0).icon);

        RSSArticlePageModel article = (RSSArticlePageModel) config.getPageByType(TabType.STD_RSS_ARTICLE);
        assertSame(news.feed_list.get(1).feed, article.feed);
        assertEquals("link", article.feed.item_display);

        UGCPageModel ugc = (UGCPageModel) config.getPageByType(TabType.STD_UGC);
        assertEquals("weather-photos", ugc.bucket);
        assertEquals("Send us your weather photos.", ugc.info);
    }

    @Test
    public void pagesAreFoundByFragmentTypeAndIdAndFeedsById() {
        app.config = new SybeMexConfig();
        PageModel news = app.config.getPageByType(TabType.STD_RSS);
        int pageId = app.config.getPageId(news);
        assertSame(news, app.config.pages.get(pageId));

        Fragment fragment = new Fragment();
        Bundle args = new Bundle();
        args.putInt("page_id", pageId);
        fragment.setArguments(args);
        assertSame(news, SybeMexConfig.getPage(fragment));
        args.putInt("page_id", app.config.pages.size());
        assertNull(SybeMexConfig.getPage(fragment));

        FeedConfigModel local = app.config.getFeed(1);
        assertSame(((CategoriesPageModel) news).feed_list.get(0).feed, local);
        assertEquals(1, local._id);
        assertEquals("Local News", local.name);
        assertEquals(WEATHER_FEED, app.config.getFeed(2).url);
        assertNull(app.config.getFeed(3));
    }

    @Test
    public void aDownloadedCopyReplacesTheShippedOne() throws Exception {
        String server = "http://" + TestServer.start();
        Util.fetchRemoteUIConfigFile(app, server + "/config/ui.zip", "ui.zip", "uiConfig");
        Util.fetchRemoteProductConfigFile(app, server + "/config/app_config.json", "productConfig.json", "productConfig");

        SybeMexConfig config = new SybeMexConfig();
        assertEquals(EnumSet.allOf(TabType.class), pageTypes(config));
        UGCPageModel ugc = (UGCPageModel) config.getPageByType(TabType.STD_UGC);
        assertEquals("Send us your weather photos. The best ones are shown on the evening forecast.", ugc.info);

        // The category icons name images of the downloaded UI archive.
        byte[] localIcon = Files.readAllBytes(Paths.get("stubs/data/config/ui/icons/rss_local.png"));
        CategoriesPageModel news = (CategoriesPageModel) config.getPageByType(TabType.STD_RSS);
        File icon = new File(news.feed_list.get(0).icon);
        assertEquals(new File(app.getFilesDir(), "ui/icons/rss_local.png"), icon);
        assertArrayEquals(localIcon, Files.readAllBytes(icon.toPath()));
        assertTrue(news.feed_list.get(1).icon.endsWith("ui/icons/rss_weather.png"));
        assertArrayEquals(localIcon, bytes(SybeMexConfig.inputStreamForArchivedFile("rss_local", app)));
        assertArrayEquals(localIcon, bytes(SybeMexConfig.inputStreamForArchivedFile(icon.getPath(), app)));
        assertNull(SybeMexConfig.inputStreamForArchivedFile("rss_sports", app));
        assertNull(SybeMexConfig.imagePathForFilename("rss_sports", app));

        // A downloaded copy that holds only the map's products leaves the shipped pages.
        try (FileOutputStream out = app.openFileOutput("productConfig.json", 0)) {
            out.write("{\"primary\": []}".getBytes(StandardCharsets.UTF_8));
        }
        ugc = (UGCPageModel) new SybeMexConfig().getPageByType(TabType.STD_UGC);
        assertEquals("Send us your weather photos.", ugc.info);
    }
}
