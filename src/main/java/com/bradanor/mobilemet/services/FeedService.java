package com.bradanor.mobilemet.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.bradanor.mobilemet.models.Feed;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.config.models.FeedConfigModel;
import com.bradanor.mobilemet.modules.config.models.pages.CategoriesFeedModel;
import com.bradanor.mobilemet.modules.config.models.pages.CategoriesPageModel;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.config.models.pages.RSSArticlePageModel;
import com.sybemex.forecastsdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Downloads the feeds that the config's pages show, one refresh request at a time on its worker
 * thread, and stores them through FeedProvider: a feeds row per feed (its id is the config's feed
 * id, with the ETag and Last-Modified of the last download, sent back as a conditional GET) and
 * its items, dated in UTC as "yyyy-MM-dd HH:mm:ss". Items the feed no longer lists are removed; a
 * feed that is up to date or cannot be downloaded keeps what was stored.
 */
public class FeedService extends IntentService {
    private static final String TAG = "FeedService";

    public FeedService() {
        super("FeedService");
    }

    /**
     * Starts a refresh of every configured feed.
     */
    public static void refresh(Context context) {
        context.startService(new Intent(context, FeedService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        for (FeedConfigModel feed : configuredFeeds()) {
            refreshFeed(feed);
        }
    }

    /**
     * The feeds of the categories and article pages, each once.
     */
    private static List<FeedConfigModel> configuredFeeds() {
        Map<Long, FeedConfigModel> feeds = new LinkedHashMap<>();

        for (PageModel page : SybeMexApplication.getInstance().config.pages) {
            if (page instanceof CategoriesPageModel) {
                for (CategoriesFeedModel category : ((CategoriesPageModel) page).feed_list) {
                    feeds.put(category.feed._id, category.feed);
                }
            } else if (page instanceof RSSArticlePageModel) {
                FeedConfigModel feed = ((RSSArticlePageModel) page).feed;
                feeds.put(feed._id, feed);
            }
        }
        return new ArrayList<>(feeds.values());
    }

    private void refreshFeed(FeedConfigModel feed) {
        ContentResolver resolver = getContentResolver();
        String[] feedId = {String.valueOf(feed._id)};
        String etag = null;
        String modified = null;
        boolean stored = false;

        // The validators count only for the URL they were sent for.
        Cursor cursor = resolver.query(FeedProvider.Feeds.CONTENT_URI,
                new String[]{FeedProvider.Feeds.URL, FeedProvider.Feeds.ETAG, FeedProvider.Feeds.MODIFIED},
                FeedProvider.Feeds._ID + " = ?", feedId, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                stored = true;
                if (feed.url.equals(cursor.getString(0))) {
                    etag = cursor.getString(1);
                    modified = cursor.getString(2);
                }
            }
            cursor.close();
        }

        Feed.LoadResult result = Feed.download(feed.url, etag, modified, false);

        switch (result.code) {
            case Feed.LoadResult.status_ok:
                storeItems(resolver, feed, result.feed);

                ContentValues values = new ContentValues();
                values.put(FeedProvider.Feeds.URL, feed.url);
                values.put(FeedProvider.Feeds.ETAG, result.etag);
                values.put(FeedProvider.Feeds.MODIFIED, result.modified);
                if (stored) {
                    resolver.update(FeedProvider.Feeds.CONTENT_URI, values, FeedProvider.Feeds._ID + " = ?", feedId);
                } else {
                    values.put(FeedProvider.Feeds._ID, feed._id);
                    resolver.insert(FeedProvider.Feeds.CONTENT_URI, values);
                }
                Logger.dLog(TAG, String.format(Locale.US, "Feed %s: %d items", feed.url, result.feed.items.size()), this);
                break;

            case Feed.LoadResult.status_up_to_date:
                Logger.dLog(TAG, String.format("Feed %s is up to date", feed.url), this);
                break;

            case Feed.LoadResult.status_not_a_feed:
                Logger.eLog(TAG, String.format("%s is not a feed", feed.url), this);
                break;

            default:
                Logger.eLog(TAG, String.format("Cannot download the feed %s", feed.url), this);
                break;
        }
    }

    /**
     * Adds the feed's new items (an item whose guid is stored already keeps its row) and removes
     * the stored ones it no longer lists.
     */
    private static void storeItems(ContentResolver resolver, FeedConfigModel config, Feed feed) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        ContentValues[] rows = new ContentValues[feed.items.size()];
        for (int i = 0; i < rows.length; i++) {
            Feed.Item item = feed.items.get(i);
            ContentValues values = new ContentValues();

            values.put(FeedProvider.Items.GUID, item.getGuid(dateFormat));
            values.put(FeedProvider.Items.FEED, config._id);
            if (item.date != null) {
                values.put(FeedProvider.Items.DATE, dateFormat.format(item.date));
            }
            // An item without a link of its own (a video item) is reached through its media.
            if (item.url == null && item.media != null) {
                values.put(FeedProvider.Items.URL, item.media.url);
                values.put(FeedProvider.Items.URL_MIMETYPE, item.media.mimetype);
            } else {
                values.put(FeedProvider.Items.URL, item.url);
            }
            values.put(FeedProvider.Items.ICON, item.getThumbnail());
            values.put(FeedProvider.Items.TITLE, item.getTitle());
            values.put(FeedProvider.Items.AUTHOR, item.author);
            values.put(FeedProvider.Items.CONTENT, item.getContent());
            values.put(FeedProvider.Items.DESCRIPTION, item.getDescription());
            rows[i] = values;
        }
        resolver.bulkInsert(FeedProvider.Items.CONTENT_URI, rows);

        Set<String> guids = feed.getGuids(dateFormat);
        StringBuilder selection = new StringBuilder(FeedProvider.Items.FEED + " = ?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(config._id));
        if (!guids.isEmpty()) {
            selection.append(" AND ").append(FeedProvider.Items.GUID).append(" NOT IN (");
            for (String guid : guids) {
                selection.append(args.size() > 1 ? ", ?" : "?");
                args.add(guid);
            }
            selection.append(")");
        }
        resolver.delete(FeedProvider.Items.CONTENT_URI, selection.toString(), args.toArray(new String[0]));
    }
}
