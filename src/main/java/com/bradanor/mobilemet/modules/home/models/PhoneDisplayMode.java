/*
 * Sets up the phone layout. It maps each tab type to a fragment class, or for STD_EXT_WEB and
 * STD_UGC to an intent factory, sets up the action bar with a logo and up button, and fills the
 * navigation menu with the configured pages. Web pages open in a separate WebViewActivity.
 */
package com.bradanor.mobilemet.modules.home.models;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.activities.WebViewActivity;
import com.bradanor.mobilemet.dialogs.SubmitContentPopup;
import com.bradanor.mobilemet.fragments.ForecastViewFragment;
import com.bradanor.mobilemet.fragments.MapViewFragment;
import com.bradanor.mobilemet.fragments.MediaView;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.home.fragments.TiledHomeFragment;
import com.bradanor.mobilemet.modules.home.interfaces.DisplayMode;
import com.bradanor.mobilemet.modules.home.interfaces.TabIntentFactory;
import com.bradanor.mobilemet.services.FeedService;
import com.bradanor.mobilemet.views.rss.TabletCategories;
import com.bradanor.mobilemet.views.tiles.TabletArticlesViewPager;
import com.bradanor.mobilemet.views.twitter.TabletTwitterView;
import com.bradanor.mobilemet.views.web.WebPageView;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxFragment;
import com.wsil.android.weather.R;

public class PhoneDisplayMode implements DisplayMode {
    /**
     * Adds nothing to NavItemAdapter; it only fixes the item type to PageModel.
     */
    private class PhonePageAdapter extends NavItemAdapter<PageModel> {
        public PhonePageAdapter(Context context, PageModel[] navTabs) {
            super(context, navTabs);
        }
    }

    @Override
    public Class<? extends Fragment> getDisplayClass(TabController.TabType type, Context context) {
        // STD_EXT_WEB and STD_UGC return null here and are served by getIntentFactory instead.
        // Any other unlisted type returns null as well.
        switch (type) {
            case STD_MAP:
                return MapViewFragment.class;

            case STD_ALERTS:
                // Phones show BSAlertsInboxFragment for STD_ALERTS.
                return BSAlertsInboxFragment.class;

            case STD_WEB:
                return WebPageView.class;

            case STD_TILES:
                // The three feed-backed types, STD_TILES, STD_RSS and STD_RSS_ARTICLE, start a
                // feed refresh as a side effect each time their class is asked for.
                FeedService.refresh(context);
                return TiledHomeFragment.class;

            case STD_RSS:
                FeedService.refresh(context);
                return TabletCategories.class;

            case STD_MEDIA:
                return MediaView.class;

            case STD_RSS_ARTICLE:
                FeedService.refresh(context);
                return TabletArticlesViewPager.class;

            case STD_TWITTER:
                return TabletTwitterView.class;

            case STD_FORECAST:
                return ForecastViewFragment.class;
        }

        return null;
    }

    @Override
    public TabIntentFactory getIntentFactory(TabController.TabType type) {
        // Covers only the types that getDisplayClass leaves as null.
        switch (type) {
            case STD_EXT_WEB:
                return new ExternalBrowserIntentFactory();
            case STD_UGC:
                // STD_UGC gets a popup factory for SubmitContentPopup rather than a fragment.
                return new PopupIntentFactory<>(SubmitContentPopup.class);
        }

        return null;
    }

    @Override
    public void init(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        // Sets the logo but not the icon, and leaves the title setting as it is.
        actionBar.setLogo(R.drawable.logo);
        actionBar.setDisplayUseLogoEnabled(true);
    }

    @Override
    public NavItemAdapter<?> initNavItemAdapter(AppCompatActivity activity) {
        SybeMexApplication context = (SybeMexApplication) activity.getApplication();

        // Menu rows follow the order of the configured pages, so a menu position is the page's
        // index in config.pages.
        return new PhonePageAdapter(activity, context.config.pages.toArray(new PageModel[0]));
    }

    @Override
    public void showWebPage(AppCompatActivity activity, String title, String url) {
        Intent intent = WebViewActivity.provideIntent(activity.getApplicationContext(), title, url);

        // Starts a new activity, where tablet mode shows a dialog instead.
        activity.startActivity(intent);
    }

    @Override
    public int getMenuID() {
        return R.menu.options;
    }
}
