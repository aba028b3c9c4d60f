package com.bradanor.mobilemet.utils.config;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.FeedConfigModel;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's pages and feeds. They are read from the config that Util.fetchRemoteProductConfigFile
 * downloaded (productConfig.json in the files directory) when that copy lists pages, and else from
 * the config shipped in the assets (appConfig.json). Images are looked up in the UI archive that
 * Util.fetchRemoteUIConfigFile downloaded (ui.zip in the files directory).
 */
public class SybeMexConfig {
    private static final String TAG = "SybeMexConfig";

    /** The shipped config. The assets' productConfig.json is the map's product config. */
    private static final String SHIPPED_CONFIG = "appConfig.json";

    /**
     * The downloaded config. The map reads its products from the same file, so a copy may hold
     * only those and no pages.
     */
    private static final String DOWNLOADED_CONFIG = "productConfig.json";

    private static final String UI_ARCHIVE = "ui.zip";

    /** The folder of the files directory that images are taken out of the archive to. */
    private static final String UI_FOLDER = "ui";

    public List<PageModel> pages = new ArrayList<PageModel>();
    private Map<Long, FeedConfigModel> feeds = new LinkedHashMap<Long, FeedConfigModel>();

    /**
     * Reads the config. A downloaded copy that cannot be read is passed over for the shipped one.
     */
    public SybeMexConfig() {
        Context context = ApplicationContextManager.getInstance().getAppContext();
        File downloaded = context.getFileStreamPath(DOWNLOADED_CONFIG);

        if (downloaded.exists()) {
            try {
                JsonObject root = read(new FileInputStream(downloaded));
                if (root.has("pages")) {
                    load(context, root);
                    return;
                }
                Logger.dLog(TAG, "The downloaded config lists no pages", context);
            } catch (IOException | RuntimeException e) {
                Logger.eLog(TAG, "Cannot read the downloaded config", e, context);
            }
        }

        try {
            load(context, read(context.getAssets().open(SHIPPED_CONFIG)));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the shipped config " + SHIPPED_CONFIG, e);
        }
    }

    private static JsonObject read(InputStream stream) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Reads the feeds, then the pages that name them by id.
     */
    private void load(Context context, JsonObject root) {
        Map<Long, FeedConfigModel> newFeeds = new LinkedHashMap<Long, FeedConfigModel>();
        List<PageModel> newPages = new ArrayList<PageModel>();

        if (root.has("feeds")) {
            for (JsonElement element : root.getAsJsonArray("feeds")) {
                FeedConfigModel feed = new FeedConfigModel(element.getAsJsonObject());
                newFeeds.put(feed._id, feed);
            }
        }
        for (JsonElement element : root.getAsJsonArray("pages")) {
            newPages.add(PageModel.fromJson(context, element.getAsJsonObject(), newFeeds));
        }

        feeds = newFeeds;
        pages = newPages;
    }

    /**
     * The page of the app's config whose index the fragment's "page_id" argument holds, or null
     * when there is no such page.
     */
    @Nullable
    public static PageModel getPage(Fragment fragment) {
        List<PageModel> pages = SybeMexApplication.getInstance().config.pages;
        int pageId = fragment.getArguments().getInt("page_id");

        return pageId >= 0 && pageId < pages.size() ? pages.get(pageId) : null;
    }

    /**
     * The first page of that kind, or null when there is none.
     */
    @Nullable
    public PageModel getPageByType(TabController.TabType type) {
        for (PageModel page : pages) {
            if (page.type == type) {
                return page;
            }
        }
        return null;
    }

    /**
     * The page's index in pages, which is its "page_id"; -1 for a page not in the config.
     */
    public int getPageId(PageModel page) {
        return pages.indexOf(page);
    }

    /**
     * The feed with that id, or null when the config has none.
     */
    @Nullable
    public FeedConfigModel getFeed(long id) {
        return feeds.get(id);
    }

    /**
     * The path of the archive's image of that name, taken out of the archive into the files
     * directory; null when there is no archive or no such image. See findEntry for how names
     * match.
     */
    @Nullable
    public static String imagePathForFilename(String filename, Context context) {
        return readArchived(filename, context, (zip, entry, archive) -> {
            File image = new File(new File(context.getFilesDir(), UI_FOLDER), entry.getName());
            // A copy older than the archive came from an earlier archive.
            if (!image.exists() || image.lastModified() < archive.lastModified()) {
                image.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(image)) {
                    copy(in, out);
                }
            }
            return image.getAbsolutePath();
        });
    }

    /**
     * The content of the archive's file of that name, or null when there is no archive or no such
     * file. See findEntry for how names match.
     */
    @Nullable
    public static InputStream inputStreamForArchivedFile(String filename, Context context) {
        return readArchived(filename, context, (zip, entry, archive) -> {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = zip.getInputStream(entry)) {
                copy(in, content);
            }
            return new ByteArrayInputStream(content.toByteArray());
        });
    }

    /** What is made of an archive's file that was found. */
    private interface EntryReader<T> {
        T read(ZipFile zip, ZipEntry entry, File archive) throws IOException;
    }

    /**
     * What the reader makes of the archive's file of that name, or null when there is no archive,
     * no such file or it cannot be read.
     */
    @Nullable
    private static <T> T readArchived(String filename, Context context, EntryReader<T> reader) {
        File archive = context.getFileStreamPath(UI_ARCHIVE);

        if (filename == null || !archive.exists()) {
            return null;
        }

        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry entry = findEntry(zip, filename);
            return entry == null ? null : reader.read(zip, entry, archive);
        } catch (IOException e) {
            Logger.eLog(TAG, "Cannot read " + filename + " from the UI archive", e, context);
            return null;
        }
    }

    /**
     * The first file of the archive whose name, without folders and extension, equals the last
     * path segment of filename without its extension. So "rss_local", "/files/ui/icons/rss_local.png"
     * and "android.resource://pkg/drawable/rss_local" all find icons/rss_local.png.
     */
    @Nullable
    private static ZipEntry findEntry(ZipFile zip, String filename) {
        String name = baseName(filename);
        Enumeration<? extends ZipEntry> entries = zip.entries();

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && baseName(entry.getName()).equals(name)) {
                return entry;
            }
        }
        return null;
    }

    private static String baseName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');

        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;

        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
