/*
 * Shows one feed's items through a CursorLoader running a FeedProvider query on the "feed"
 * argument. Each cursor the loader delivers is swapped into an RssCursorAdapter. The adapter is
 * made with no cursor before the loader starts, so the empty text shows until onLoadFinished
 * brings data. A tap passes the same arguments, plus the row id, on to TabletArticlesActivity.
 */
package com.bradanor.mobilemet.views.rss;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bradanor.mobilemet.activities.TabletArticlesActivity;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.modules.config.models.pages.CategoriesFeedModel;
import com.bradanor.mobilemet.modules.config.models.pages.CategoriesPageModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.wsil.android.weather.R;

/**
 * One category of the RSS page: the stored items of its feed ("feed"), newest first, kept up to
 * date as feeds are stored. An item without an image shows the category's icon when it has one.
 * A tap opens the article reader on the item.
 */
public class TabletCategoriesView extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The columns of the loader's cursor, in this order.
     */
    private static final String[] PROJECTION = new String[]{
            FeedProvider.Items._ID,
            FeedProvider.Items.TITLE,
            FeedProvider.Items.DESCRIPTION,
            FeedProvider.Items.DATE,
            FeedProvider.Items.ICON
    };

    private RssCursorAdapter adapter;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String icon = null;
        CategoriesPageModel page = (CategoriesPageModel) SybeMexConfig.getPage(this);
        // A missing "feed" argument reads as 0.
        long feed = getArguments().getLong("feed");
        // There is no break, so if two categories share the feed id the last one's icon wins. With
        // no match the icon stays null and the adapter's flag is false.
        for (CategoriesFeedModel category : page.feed_list) {
            if (category.feed._id == feed) {
                icon = category.icon;
            }
        }

        adapter = new RssCursorAdapter(requireActivity(), null, icon, icon != null);
        setEmptyText(getString(R.string.rssNoItems));
        setListAdapter(adapter);

        // initLoader reuses a loader that already exists for id 0, so a recreated view gets the
        // loaded cursor without a new query.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Selects rows whose feed column equals the argument, bound as a string, with the newest
        // date first.
        return new CursorLoader(requireActivity(),
                FeedProvider.Items.CONTENT_URI,
                PROJECTION,
                FeedProvider.Items.FEED + " = ?",
                new String[]{String.valueOf(getArguments().getLong("feed"))},
                FeedProvider.Items.DATE + " DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it, because the loader owns and
        // closes its cursors.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's hold on a cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    /**
     * Opens the reader on the item: the pager of the feed's articles, with this page's ads.
     */
    @Override
    public void onListItemClick(@NonNull ListView list, @NonNull View view, int position, long id) {
        Bundle args = new Bundle();
        args.putInt("page_id", getArguments().getInt("page_id"));
        args.putLong("feed", getArguments().getLong("feed"));
        // id is the row id the list's adapter reports for the tapped row.
        args.putLong("item", id);

        Intent intent = new Intent(requireActivity(), TabletArticlesActivity.class);
        intent.putExtra("fragmentArgs", args);
        startActivity(intent);
    }
}
