/*
 * Builds the RSS categories page in two steps. onCreateView inflates the layout and finds the
 * pager. onViewCreated then builds an RssTabsAdapter over that pager and the config page and
 * attaches it to the host's action bar, choosing tabs or list navigation by the tablet_mode
 * resource. onDestroyView undoes that setup on the shared action bar.
 */
package com.bradanor.mobilemet.views.rss;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.config.models.pages.CategoriesPageModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.wsil.android.weather.R;

/**
 * The RSS categories page of the config ("page_id"): a pager with one TabletCategoriesView per
 * category, moved by the action bar's tabs on tablets and by its list navigation on phones, and
 * the page's ad below.
 */
public class TabletCategories extends Fragment {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is valid only while the view exists.
     */
    private ViewPager viewPager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tablet_categories, container, false);

        viewPager = view.findViewById(R.id.categoriesViewPager);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires this fragment's config page to be a categories page.
        CategoriesPageModel page = (CategoriesPageModel) SybeMexConfig.getPage(this);
        RssTabsAdapter adapter = new RssTabsAdapter(this, viewPager, page);
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();

        if (getResources().getBoolean(R.bool.tablet_mode)) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            adapter.makeTabs();
        } else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            // The same adapter supplies the list's items and hears its selections.
            actionBar.setListNavigationCallbacks(adapter, adapter);
            // Starts the list on the pager's current page so the two agree.
            actionBar.setSelectedNavigationItem(viewPager.getCurrentItem());
        }

        Util.setupAd(this, view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The action bar outlives the page; the next page gets it back without navigation.
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        viewPager = null;
    }
}
