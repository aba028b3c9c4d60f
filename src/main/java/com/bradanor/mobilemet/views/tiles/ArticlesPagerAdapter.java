package com.bradanor.mobilemet.views.tiles;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradanor.mobilemet.views.web.TabletArticlesWebView;

/**
 * One TabletArticlesWebView page per cursor row. Column indexes follow the PROJECTION in
 * TabletArticlesViewPager.
 */
class ArticlesPagerAdapter extends FragmentStatePagerAdapter
{
    private final Context context;
    private int pageId;
    private final ViewPager viewPager;
    private Cursor cursor;
    private boolean linkMode;

    /**
     * Constructor
     *
     * @param fragment the fragment this adapter is being added to
     * @param pager the viewpager we are adding to fragment to
     * @param cursor the cursor with the data to provide the fragments with
     */
    public ArticlesPagerAdapter(Fragment fragment, int pageId, ViewPager pager, Cursor cursor, boolean linkMode)
    {
        super(fragment.getChildFragmentManager());

        context = fragment.getActivity();
        this.pageId = pageId;

        viewPager = pager;
        viewPager.setAdapter(this);

        this.cursor = cursor;
        this.linkMode = linkMode;
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount()
    {
        // A null cursor means zero pages.
        return ((cursor == null) ? 0 : cursor.getCount());
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Return the fragment to be displayed at the specified position.
     *
     * @param position position of the page
     * @return the fragment for the position
     */
    @Override
    public Fragment getItem(int position)
    {
        // This moves the shared cursor, so any other reader has to reposition it before reading.
        cursor.moveToPosition(position);

        Bundle args = new Bundle();

        args.putInt("page_id", pageId);
        args.putString("title", cursor.getString(1));
        args.putString("author", cursor.getString(2));
        args.putString("date", cursor.getString(4));
        args.putString("img", cursor.getString(5));

        // Link mode passes only the article URL; otherwise the article content is passed.
        if (linkMode) {
            args.putString("url", cursor.getString(6));
        } else {
            cursor.getString(3);
            args.putString("content", cursor.getString(3));
        }

        return Fragment.instantiate(context, TabletArticlesWebView.class.getName(), args);
    }

    /**
     * Swap in a new cursor; the old cursor is not closed.
     *
     * @param newCursor The new cursor to be used.
     */
    public void swapCursor(Cursor newCursor)
    {
        // Passing the same cursor again does nothing. The old cursor is never closed here; closing
        // it is left to whoever supplied it.
        if (cursor == newCursor)
        {
            return;
        }

        cursor = newCursor;

        // Pages that already exist are kept, because FragmentStatePagerAdapter reports every
        // existing position as unchanged by default.
        notifyDataSetChanged();
    }
}
