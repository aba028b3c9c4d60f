/*
 * Web-view fragment that shows the newest item of the page's configured RSS feed. A CursorLoader
 * queries FeedProvider for that feed's latest row, and onLoadFinished either loads the item's link
 * or renders formatted article HTML, depending on the feed's display setting. The title and URL
 * from the last load are kept for the share menu item and for page-view logging.
 */
package com.bradanor.mobilemet.views;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.modules.config.models.pages.RSSArticlePageModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.views.web.TabletWebView;
import com.sybemex.forecastsdk.utils.Logger;
import com.wsil.android.weather.R;

public class RSSArticleView extends TabletWebView implements LoaderManager.LoaderCallbacks<Cursor> {
    protected static final String TAG = "BaronWx:RSSArticleView";

    /**
     * The column order is relied on by index in onLoadFinished: 0 title, 1 author, 2 content, 3
     * url.
     */
    private static final String[] PROJECTION = new String[]{
            "title",
            "author",
            "content",
            "url"
    };

    private String articleUrl = null;
    private String articleTitle = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0; the callbacks are this fragment.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        RSSArticlePageModel page = (RSSArticlePageModel) SybeMexConfig.getPage(this);

        // The LIMIT is appended to the sort clause so only the single newest row for the feed's
        // _id is returned.
        return new CursorLoader(getActivity(),
                FeedProvider.Items.CONTENT_URI,
                PROJECTION,
                "feed = ?",
                new String[]{String.valueOf(page.feed._id)},
                "date DESC LIMIT 1");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.dLog(TAG, "onCreateOptionsMenu", getContext());

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.rss_article_view_options, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and script are chosen before super.onCreateView runs; the phone script is used
        // when tablet_mode is false.
        custom_layout = R.layout.tablet_articles_webview;

        if(!getResources().getBoolean(R.bool.tablet_mode))
            javascript_src = "phone_article.js";
        else
            javascript_src = "tablet_article.js";

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyOptionsMenu() {
        Logger.dLog(TAG, "onDestroyOptionsMenu", getContext());

        super.onDestroyOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The web view may not exist yet, so it is only blanked when present.
        if(webview != null)
            webview.loadUrl("about:blank");

        // Cleared so sharing is disabled until a new row loads.
        articleUrl = null;
        articleTitle = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.dLog(TAG, "onOptionsItemSelected()", getContext());

        if (item.getItemId() == R.id.shareArticle) {
            // Sharing does nothing until a row has supplied both title and URL.
            if(articleUrl != null && articleTitle != null) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, articleTitle);
                sendIntent.putExtra(Intent.EXTRA_TEXT, articleUrl);
                startActivity(Intent.createChooser(sendIntent, "Share Link"));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // articleUrl is still null if the loader has not delivered a row yet.
        Util.logPageView(getActivity().getApplicationContext(), this, articleUrl);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        RSSArticlePageModel page = (RSSArticlePageModel) SybeMexConfig.getPage(this);

        // An empty cursor shows a blank page but leaves any previous title and URL in place.
        if(data.moveToFirst()) {
            articleUrl = data.getString(3);
            articleTitle = data.getString(0);

            // A "link" display setting (any case) opens the article URL directly; otherwise title,
            // author and content are rendered as local HTML with no base URL.
            if(page.feed.item_display.equalsIgnoreCase("link"))
                webview.loadUrl(data.getString(3));
            else {
                String articleHTML = Util.formatArticle(data.getString(0), data.getString(1), data.getString(2));
                webview.loadDataWithBaseURL(null, articleHTML, "text/html", "utf-8", null);
            }
        } else
            webview.loadUrl("about:blank");

    }
}
