/*
 * Sets up the tablet layout. It maps tab types to fragments and intent factories like phone mode,
 * but with tablet map and article fragments, turns off DialogWrapper's full-screen preference,
 * sets up the action bar, and fills the navigation menu with the configured pages. Web pages open
 * in a dialog instead of a new activity.
 */
package com.bradanor.mobilemet.modules.home.models;

import android.content.Context;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.dialogs.DialogWrapper;
import com.bradanor.mobilemet.dialogs.SubmitContentPopup;
import com.bradanor.mobilemet.fragments.ForecastViewFragment;
import com.bradanor.mobilemet.fragments.MapViewFragment_Tablet;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.home.fragments.TiledHomeFragment;
import com.bradanor.mobilemet.modules.home.interfaces.DisplayMode;
import com.bradanor.mobilemet.modules.home.interfaces.TabIntentFactory;
import com.bradanor.mobilemet.modules.home.utils.DialogFactory;
import com.bradanor.mobilemet.services.FeedService;
import com.bradanor.mobilemet.views.RSSArticleView;
import com.bradanor.mobilemet.views.rss.TabletCategories;
import com.bradanor.mobilemet.views.twitter.TabletTwitterView;
import com.bradanor.mobilemet.views.web.WebPageView;
import com.sybemex.forecastsdk.ui.forecast.BSForecastFragment;
import com.wsil.android.weather.R;

import java.util.List;

public class TabletDisplayMode implements DisplayMode {
    /**
     * Only fixes the item type to PageModel; its behaviour comes from NavItemAdapter.
     */
    private class TabletPageAdapter extends NavItemAdapter<PageModel> {
        public TabletPageAdapter(Context context, PageModel[] navTabs) {
            super(context, navTabs);
        }
    }

    @Override
    public Class<? extends Fragment> getDisplayClass(TabController.TabType type, Context context) {
        // STD_ALERTS gives the forecast fragment here, not the alerts inbox used on phones.
        // STD_MEDIA and any other unlisted type return null.
        switch (type) {
            case STD_MAP:
                // The tablet variant of the map fragment; phone mode uses MapViewFragment.
                return MapViewFragment_Tablet.class;

            case STD_ALERTS:
                return BSForecastFragment.class;

            case STD_WEB:
                return WebPageView.class;

            case STD_RSS:
                // Feed-backed types start a feed refresh each time their class is asked for,
                // before the fragment exists.
                FeedService.refresh(context);
                return TabletCategories.class;

            case STD_TILES:
                FeedService.refresh(context);
                return TiledHomeFragment.class;

            case STD_RSS_ARTICLE:
                FeedService.refresh(context);
                // Articles use RSSArticleView here, where phone mode uses a pager of articles.
                return RSSArticleView.class;

            case STD_TWITTER:
                return TabletTwitterView.class;

            case STD_FORECAST:
                return ForecastViewFragment.class;
        }

        return null;
    }

    @Override
    public TabIntentFactory getIntentFactory(TabController.TabType type) {
        // Covers only STD_EXT_WEB and STD_UGC. Both are null in getDisplayClass.
        switch (type) {
            case STD_EXT_WEB:
                return new ExternalBrowserIntentFactory();
            case STD_UGC:
                return new PopupIntentFactory<>(SubmitContentPopup.class);
        }

        return null;
    }

    @Override
    public void init(AppCompatActivity activity) {
        // A static DialogWrapper call, not tied to this activity; phone mode's init never makes
        // it.
        DialogWrapper.setFullScreenPreferred(false);

        ActionBar actionBar = activity.getSupportActionBar();

        // Unlike phone mode, this turns the title on explicitly and sets the icon as well as the
        // logo.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.logo);
        actionBar.setIcon(R.drawable.logo);
        actionBar.setDisplayUseLogoEnabled(true);
    }

    @Override
    public NavItemAdapter<?> initNavItemAdapter(AppCompatActivity activity) {
        SybeMexApplication context = (SybeMexApplication) activity.getApplication();
        List<PageModel> pages = context.config.pages;

        // Menu positions match the indexes of config.pages, as in phone mode.
        return new TabletPageAdapter(activity, pages.toArray(new PageModel[0]));
    }

    @Override
    public void showWebPage(AppCompatActivity activity, String title, String url) {
        // Shows the page in a dialog over the current activity; the title comes before the url, as
        // in phone mode.
        DialogFactory.showWebViewDialog(title, url, activity);
    }

    @Override
    public int getMenuID() {
        // Tablets get their own options menu resource.
        return R.menu.tablet_options;
    }
}
