/*
 * Drives a pager of feed category fragments and keeps it in step with action bar tabs and the
 * action bar's list navigation, for which it also serves as the SpinnerAdapter. Each page is one
 * entry of the page model's feed_list, and getItem builds a fragment whose arguments carry the
 * feed id, page id and page title. Tab and list selections move the pager without animation. Page
 * selection selects the matching action bar item and logs an analytics event naming the category.
 * The constructor attaches the adapter to the pager, but tabs appear only after makeTabs is
 * called.
 */
package com.bradanor.mobilemet.views.rss;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.config.models.pages.CategoriesFeedModel;
import com.bradanor.mobilemet.modules.config.models.pages.CategoriesPageModel;
import com.wsil.android.weather.R;

class RssTabsAdapter extends FragmentStatePagerAdapter implements SpinnerAdapter, ActionBar.OnNavigationListener, ActionBar.TabListener, ViewPager.OnPageChangeListener
{
    private final Context context;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    public final CategoriesPageModel pageModel;

    public RssTabsAdapter(Fragment fragment, ViewPager pager, CategoriesPageModel model)
    {
        // Using the child fragment manager makes the page fragments children of the host fragment.
        super(fragment.getChildFragmentManager());
        this.pageModel = model;

        // The fragment must be attached to an AppCompatActivity; the cast on the next line fails
        // for any other activity.
        context = fragment.getActivity();

        actionBar = ((AppCompatActivity) fragment.getActivity()).getSupportActionBar();

        viewPager = pager;

        // The pager starts on position 0 with no selection callback, so page 0, when there is
        // one, is logged here directly.
        viewPager.setAdapter(this);
        // This adapter becomes the pager's only page change listener, replacing any set earlier.
        viewPager.setOnPageChangeListener(this);

        if (!isEmpty()) {
            logPageSelection(0);
        }
    }

    /**
     * The position must be a valid feed_list index; null entries are skipped. A category named
     * "Weather" logs the event "RSS Page: Weather".
     */
    private void logPageSelection(int position) {
        if (pageModel.feed_list.get(position) != null) {
            CategoriesFeedModel feedModel = pageModel.feed_list.get(position);
            String event = "RSS Page: " + feedModel.category;
            Util.logEvent(context.getApplicationContext(), event);
        }
    }

    /**
     * Adds one action bar tab per feed category if no tabs exist yet.
     */
    public void makeTabs()
    {
        // The tab count check stops repeated calls from adding duplicate tabs; without feeds there
        // is no tab to add or select.
        if (actionBar.getTabCount() == 0 && !isEmpty())
        {
            // Tabs are added in feed_list order, so a tab's position equals its page index, which
            // onTabSelected and onPageSelected depend on.
            for (CategoriesFeedModel category : pageModel.feed_list)
            {
                ActionBar.Tab tab = actionBar.newTab();
                tab.setText(category.category);

                // The icon is a file path, decoded with Drawable.createFromPath.
                if (category.icon != null)
                {
                    tab.setIcon(Drawable.createFromPath(category.icon));
                }

                tab.setTabListener(this);

                // Passing false keeps each added tab unselected, so onTabSelected does not fire
                // once per tab; a single selection follows the loop.
                actionBar.addTab(tab, false);
            }

            Log.d("TabsAdapter", String.format("makeTabs %d", viewPager.getCurrentItem()));

            // Selecting the tab of the pager's current page triggers onTabSelected, which sets the
            // pager to that same page.
            actionBar.setSelectedNavigationItem(viewPager.getCurrentItem());
        }
    }



    @Override
    public int getCount()
    {
        return pageModel.feed_list.size();
    }

    @Override
    public Fragment getItem(int index)
    {
        Bundle args = new Bundle();

        // The fragment receives the feed's row id. page_id is looked up from the application
        // config for this page model.
        args.putLong("feed", pageModel.feed_list.get(index).feed._id);
        args.putInt("page_id", SybeMexApplication.getInstance().config.getPageId(pageModel));
        args.putString("title", pageModel.title);

        return Fragment.instantiate(context, TabletCategoriesView.class.getName(), args);
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            // A recycled dropdown row is reused; only a null view is inflated.
            view = LayoutInflater.from(context).inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
        }

        TextView label = (TextView) view.findViewById(android.R.id.text1);

        label.setText(pageModel.feed_list.get(position).category);

        return view;
    }

    @Override
    public long getItemId(int position)
    {
        // Positions serve as ids, which is what hasStableIds promises as long as feed_list does
        // not change.
        return position;
    }

    @Override
    public int getItemViewType(int arg0)
    {
        // Every row uses one view type, matching getViewTypeCount.
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }


    @Override
    public View getView(int position,
                        View view,
                        ViewGroup parent)
    {
        if (view == null)
        {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        TextView label = (TextView) view.findViewById(android.R.id.text1);

        label.setText(pageModel.feed_list.get(position).category);

        return view;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isEmpty()
    {
        // isEmpty guards the constructor's first page log and makeTabs, so an empty feed_list
        // never reaches feed_list.get(0).
        return (pageModel.feed_list.size() == 0);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition,
                                            long itemId)
    {
        // When the page changes, onPageSelected follows and selects this same item in the action
        // bar, so the two stay in step.
        viewPager.setCurrentItem(itemPosition, false);

        return true;
    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {
    }

    @Override
    public void onPageScrolled(int arg0,
                               float arg1,
                               int arg2)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        Log.d("TabsAdapter", String.format("%d page selected", position));

        // Selecting a different tab here calls onTabSelected, which sets the pager to the page it
        // is already on, so no further page change follows.
        actionBar.setSelectedNavigationItem(position);

        logPageSelection(position);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab,
                                FragmentTransaction ft)
    {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab,
                              FragmentTransaction ft)
    {
        Log.d("TabsAdapter", String.format("%d tab selected", tab.getPosition()));

        // Tab position is the page index because makeTabs adds tabs in feed_list order.
        viewPager.setCurrentItem(tab.getPosition(), false);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,
                                FragmentTransaction ft)
    {
    }

}
