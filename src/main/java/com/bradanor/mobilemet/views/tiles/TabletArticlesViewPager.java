/*
 * Shows the items of one feed as swipeable article pages. onCreateView finds the pager.
 * onActivityCreated builds an ArticlesPagerAdapter, in link mode when the feed's item_display is
 * "link", and starts a CursorLoader for the feed's items, newest first. onLoadFinished hands each
 * cursor to the adapter and, on the first load with rows, moves the pager to the requested item.
 * That item is matched by URL when a dataURL argument is given, otherwise by row id, which is
 * restored from saved state after recreation. Menu items page forward and back, step a stored zoom
 * level, and share the current article's title and URL.
 */
package com.bradanor.mobilemet.views.tiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.bradanor.mobilemet.Controllers.AnalyticsManager;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.config.models.FeedConfigModel;
import com.bradanor.mobilemet.views.web.TabletArticlesWebView;
import com.sybemex.forecastsdk.utils.Logger;
import com.wsil.android.weather.R;

import java.util.List;

public class TabletArticlesViewPager extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Column order is fixed: index 0 is the id, 1 the title and 6 the URL here, and
     * ArticlesPagerAdapter.getItem reads these same indices.
     */
    private final static String[] PROJECTION = new String[]
    {
        "_id",
        "title",
        "author",
        "content",
        "date",
        "icon",
        "url",

    };

    /**
     * Row id of the article to open, taken from the "item" argument or from saved state.
     */
    private long currentId;

    private ViewPager viewPager = null;

    /**
     * When present, the dataURL argument takes precedence over currentId in choosing the first
     * page.
     */
    private String dataUrl = null;

    private long initialId;
    protected ArticlesPagerAdapter adapter = null;

    /**
     * Only the first load with rows positions the pager. Later loads only supply the cursor, so
     * the pager keeps its position.
     */
    private boolean initialized = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        FeedConfigModel feed = SybeMexApplication.getInstance().config.getFeed(getArguments().getLong("feed"));
        // Must run after onCreateView has set viewPager. A missing feed config disables link mode.
        adapter = new ArticlesPagerAdapter(this, getArguments().getInt("page_id"), viewPager, null, feed != null && feed.item_display.contentEquals("link"));

        viewPager.setAdapter(adapter);

        // initLoader with id 0 reuses an existing loader, so after a configuration change the last
        // cursor is delivered again instead of being queried anew.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        dataUrl = getArguments().getString("dataURL");
        initialId = getArguments().getLong("item");

        if (savedInstanceState != null)
        {
            // Falls back to 0 when "current" was not saved, which happens when no cursor row
            // matched the pager position.
            currentId = savedInstanceState.getLong("current", 0);
        }
        else
        {
            currentId = initialId;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The feed id from the arguments filters the items, and "date DESC" puts the newest item
        // at page 0.
        return new CursorLoader(
            getActivity(),
            FeedProvider.Items.CONTENT_URI,
            PROJECTION,
            "feed = ?",
            new String[]{String.valueOf(getArguments().getLong("feed"))},
            "date DESC"
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No extra work beyond logging; the menu reset below follows.
        Logger.dLog("TabletArticlesViewPager", "onCreateOptionsMenu()", getContext());
        super.onCreateOptionsMenu(menu, inflater);

        // Clear and then inflate to reset the options menu
        menu.clear();
        inflater.inflate(R.menu.tablet_articles_view_options, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.dLog("TabletArticlesViewPager", "onCreateView()", getContext());
        View layout = inflater.inflate(R.layout.tablet_articles_viewpager, container, false);

        viewPager = (ViewPager) layout.findViewById(R.id.articlesViewPager);

        return layout;
    }

    @Override
    public void onDestroy() {
        Logger.dLog("TabletArticlesViewPager", "onDestroy()", getContext());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.dLog("TabletArticlesViewPager", "onDestroyView()", getContext());
        super.onDestroyView();

        // The view is gone, so these references are dropped; onLoaderReset, onSaveInstanceState
        // and the share item check them for null.
        adapter = null;
        viewPager = null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        if (adapter != null)
        {
            adapter.swapCursor(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.dLog("TabletArticlesViewPager", "onOptionsItemSelected()", getContext());
        switch (item.getItemId()) {

            case R.id.articleNext:
                {
                    // ViewPager clamps the index, so Next on the last page and Prev on the first
                    // do nothing.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
                return true;

            case R.id.articlePrev:
                {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
                return true;

            case R.id.fontInc:
                {
                    // Steps one notch up the zoom ladder in updateZoomLevel.
                    updateZoomLevel(1);
                }
                return true;

            case R.id.fontDec:
                {
                    updateZoomLevel(-1);
                }
                return true;

            case R.id.shareArticle:
            {
                //Only allow once the pager and its adapter exist
                if (viewPager == null || adapter == null) {
                    break;
                }

                int pos = viewPager.getCurrentItem();

                Cursor c = adapter.getCursor();

                // moveToPosition returns false for an empty cursor or an index out of range, so no
                // share intent is sent then.
                if (c == null || pos < 0 || !c.moveToPosition(pos)) {
                    break;
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // Subject is the title column and text is the URL column of the current row.
                i.putExtra(Intent.EXTRA_SUBJECT, String.format("%s", c.getString(1)));
                i.putExtra(Intent.EXTRA_TEXT, c.getString(6));

                this.startActivity(Intent.createChooser(i, "Share Link"));
                break;
            }
        }

        // Handled cases return true directly; the share case and unknown ids fall through to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        Logger.dLog("TabletArticlesViewPager", "onResume()", getContext());
        super.onResume();
        Util.logPageView(getActivity().getApplicationContext(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if ((adapter != null) && (viewPager != null))
        {
            Cursor cursor = adapter.getCursor();

            // The row id is saved rather than the position, so onLoadFinished can find the same
            // article after the rows change.
            if ((cursor != null) && cursor.moveToPosition(viewPager.getCurrentItem()))
            {
                outState.putLong("current", cursor.getLong(0));
            }
        }
    }

    /**
     * Steps the stored zoom along the ladder 50, 75, 100, 150, 200, defaulting to 100 when unset.
     * For example, 100 with diff 1 becomes 150, while 200 with diff 1, or any value off the
     * ladder, returns without saving.
     */
    protected void updateZoomLevel(final int diff) {
        Activity activity = getActivity();
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int currentZoom = prefs.getInt("articles.webview.zoomlevel", 100);
        int newZoom = currentZoom;

        if (diff > 0) {
            switch (currentZoom) {
                case 50:
                    newZoom = 75;
                    break;
                case 75:
                    newZoom = 100;
                    break;
                case 100:
                    newZoom = 150;
                    break;
                case 150:
                    newZoom = 200;
                    break;
                default:
                    return;
            }
        } else {
            switch (currentZoom) {
                case 200:
                    newZoom = 150;
                    break;
                case 150:
                    newZoom = 100;
                    break;
                case 100:
                    newZoom = 75;
                    break;
                case 75:
                    newZoom = 50;
                    break;
                default:
                    return;
            }
        }

        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt("articles.webview.zoomlevel", newZoom);
        // commit writes synchronously, so the new value is stored before the open pages are
        // updated.
        edit.commit();

        // update any current visible fragments
        for (TabletArticlesWebView f : (List<TabletArticlesWebView>) (List) getChildFragmentManager().getFragments()) {
            if (f != null) {
                f.setZoomLevel(newZoom);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // After the first load with rows, later loads only replace the cursor and leave the
        // pager's position alone.
        if (initialized) {
            adapter.swapCursor(data);
            return;
        }

        int position = 0;

        // A cursor delivered again may not sit before its first row, so it is reset before the
        // scan.
        data.moveToPosition(-1); // reset to before the first row

        // With row ids 9, 7, 4 and currentId 7, the scan stops at position 1; with no match it
        // ends past the last row and position stays 0.
        while (data.moveToNext())
        {
            if (dataUrl != null)
            {
                if (data.getString(6).equals(dataUrl))
                {
                    position = data.getPosition();

                    break;
                }
            }
            else if (data.getLong(0) == currentId)
            {
                position = data.getPosition();

                break;
            }
        }

        // Log the item loaded event
        Bundle params = new Bundle();
        // If no row matched, the cursor is past the last row and getString throws. The catch
        // leaves params empty, and the event is still logged.
        try {
            // Limit this to 100 chars
            String url = data.getString(6);

            if (url != null && url.length() > 100) {
                // A longer URL is cut to its first 100 characters before logging.
                url = url.substring(0,100);
                params.putString("url", url);
            } else {
                params.putString("url", url);
            }
        } catch (Exception e) {

        }

        AnalyticsManager.getInstance().logEvent("RSS_Article_Loaded", params);

        // The cursor is swapped first so the pager already has pages when it is positioned.
        adapter.swapCursor(data);
        viewPager.setCurrentItem(position, false);

        // This stays false for an empty result, so a later load with rows still positions the
        // pager.
        initialized = data.getCount() > 0;
    }
}
