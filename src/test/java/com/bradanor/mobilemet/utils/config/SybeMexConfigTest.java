/*
 * Checks that the bundled config declares a page for every `TabType` and a home tile for every
 * `HomeTile.Type`, and that files fetched through `Util` take the bundled ones' place in the next
 * `SybeMexConfig` built. The application comes from Robolectric, because the fetch helpers and the
 * config both use its files directory. The download test starts the local test server, fetches the
 * UI archive and the product config, builds new configs, and compares page text and icon bytes
 * with the stub files on disk.
 */
package com.bradanor.mobilemet.utils.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController.TabType;
import com.bradanor.mobilemet.modules.config.models.pages.CategoriesPageModel;
import com.bradanor.mobilemet.modules.config.models.pages.HomePageModel;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.config.models.pages.UGCPageModel;
import com.bradanor.mobilemet.modules.config.models.tiles.AdTileModel;
import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;
import com.bradanor.mobilemet.modules.config.models.tiles.MapTileModel;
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
 * The page and tile kinds of the shipped config, and a downloaded copy taking the shipped one's
 * place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SybeMexApplication.class)
public class SybeMexConfigTest {
    private SybeMexApplication app;

    @Before
    public void setUp() {
        app = (SybeMexApplication) RuntimeEnvironment.getApplication();
    }

    private static Set<TabType> pageTypes(SybeMexConfig config) {
        // `EnumSet` counts each kind once however many pages share it, so comparing with `allOf`
        // checks coverage, not count.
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
        // `read` returns -1 at end of stream. Only the `count` bytes actually read are written,
        // since a chunk may fill the buffer only partly.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void theShippedConfigHasAPageAndATileOfEveryKind() {
        // Built without any fetch in this test, so it reflects the shipped config.
        SybeMexConfig config = new SybeMexConfig();

        assertEquals(EnumSet.allOf(TabType.class), pageTypes(config));

        HomePageModel home = (HomePageModel) config.getPageByType(TabType.STD_TILES);
        Set<HomeTile.Type> tileTypes = EnumSet.noneOf(HomeTile.Type.class);
        for (HomeTile tile : home.tiles) {
            tileTypes.add(tile.getType());
            // A tile's class must match its type both ways: map tiles, and only map tiles, are
            // `MapTileModel`, and likewise for ad tiles with `AdTileModel`.
            assertEquals(tile.getType() == HomeTile.Type.STD_MAP, tile instanceof MapTileModel);
            assertEquals(tile.getType() == HomeTile.Type.STD_ADS, tile instanceof AdTileModel);
        }
        assertEquals(EnumSet.allOf(HomeTile.Type.class), tileTypes);
    }

    @Test
    public void aDownloadedCopyReplacesTheShippedOne() throws Exception {
        String server = "http://" + TestServer.start();
        // The config below is built after both fetches and must reflect the downloaded files.
        Util.fetchRemoteUIConfigFile(app, server + "/config/ui.zip", "ui.zip", "uiConfig");
        Util.fetchRemoteProductConfigFile(app, server + "/config/app_config.json", "productConfig.json", "productConfig");

        SybeMexConfig config = new SybeMexConfig();
        assertEquals(EnumSet.allOf(TabType.class), pageTypes(config));
        UGCPageModel ugc = (UGCPageModel) config.getPageByType(TabType.STD_UGC);
        // This longer text comes from the downloaded product config; the shorter shipped text is
        // checked at the end.
        assertEquals("Send us your weather photos. The best ones are shown on the evening forecast.", ugc.info);

        // The category icons name images of the downloaded UI archive.
        byte[] localIcon = Files.readAllBytes(Paths.get("stubs/data/config/ui/icons/rss_local.png"));
        CategoriesPageModel news = (CategoriesPageModel) config.getPageByType(TabType.STD_RSS);
        // The icon field holds the path of the image unpacked from the archive into `ui/icons`
        // under the files directory.
        File icon = new File(news.feed_list.get(0).icon);
        assertEquals(new File(app.getFilesDir(), "ui/icons/rss_local.png"), icon);
        assertArrayEquals(localIcon, Files.readAllBytes(icon.toPath()));
        assertTrue(news.feed_list.get(1).icon.endsWith("ui/icons/rss_weather.png"));
        // The archive lookup accepts either a bare name without extension or the full path, and
        // both reach the same unpacked bytes.
        assertArrayEquals(localIcon, bytes(SybeMexConfig.inputStreamForArchivedFile("rss_local", app)));
        assertArrayEquals(localIcon, bytes(SybeMexConfig.inputStreamForArchivedFile(icon.getPath(), app)));
        // A name absent from the archive gives null from both lookups rather than throwing.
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
