/*
 * Builds the tiled home page. It reads the page's tiles from SybeMexConfig, groups them in order
 * into rows by tile size and type, and adds one child row fragment per row into a vertical layout,
 * each filled with a tile view made by createView. Grouping and adding happen only on the first
 * onCreateView of an instance with no saved state, guarded by the created flag that onDestroy
 * clears. Each resume logs a page view.
 */
package com.bradanor.mobilemet.modules.home.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.config.models.pages.HomePageModel;
import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;
import com.bradanor.mobilemet.modules.home.views.AdTileView;
import com.bradanor.mobilemet.modules.home.views.AlertsTileView;
import com.bradanor.mobilemet.modules.home.views.BaseTileView;
import com.bradanor.mobilemet.modules.home.views.ExternalWebPageView;
import com.bradanor.mobilemet.modules.home.views.FullRowView;
import com.bradanor.mobilemet.modules.home.views.HalfRowView;
import com.bradanor.mobilemet.modules.home.views.MasterWeatherConditionView;
import com.bradanor.mobilemet.modules.home.views.TabletArticleFeedView;
import com.bradanor.mobilemet.modules.home.views.TabletFeedView;
import com.bradanor.mobilemet.modules.home.views.TabletMediaView;
import com.bradanor.mobilemet.modules.home.views.TabletTwitterTileView;
import com.bradanor.mobilemet.modules.home.views.UGCTileView;
import com.bradanor.mobilemet.modules.home.views.WeatherMapView;
import com.bradanor.mobilemet.modules.home.views.WebPageTileView;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.wsil.android.weather.R;

import java.util.ArrayList;
import java.util.List;

public class TiledHomeFragment extends Fragment {
    /**
     * Container inside the inflated tablet_home layout; its id is the target of every row fragment
     * added in onCreateView.
     */
    protected LinearLayout layout;
    protected List<HomeTile> tiles = new ArrayList<HomeTile>();
    protected static final String TAG = "TiledHomeFragment";
    /**
     * Set after the first onCreateView and cleared in onDestroy, so a later onCreateView on the
     * same instance, such as after only its view was destroyed, does not build the rows again.
     */
    protected boolean created = false;

    /* For every class of tile */
    public BaseTileView createView(HomeTile.Type type) {
        // STD_UGC and any unlisted type get a UGCTileView.
        switch (type) {
            // Each call returns a new view with no tile set; the caller must call setTileModel
            // before placing it in a row.
            case STD_ALERTS:
                return new AlertsTileView();
            case STD_RSS:
                return new TabletFeedView();
            case STD_TWITTER:
                return new TabletTwitterTileView();
            case STD_MAP:
                return new WeatherMapView();
            case STD_WEB:
                return new WebPageTileView();
            case STD_EXT_WEB:
                return new ExternalWebPageView();
            case STD_MEDIA:
                return new TabletMediaView();
            case STD_CONDITIONS:
                return new MasterWeatherConditionView();
            case STD_ADS:
                return new AdTileView();
            case STD_RSS_ARTICLE:
                return new TabletArticleFeedView();
            default:
                return new UGCTileView();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        created = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Asks the current view to redraw after the configuration change; the rows are not
        // rebuilt.
        getView().invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tablet_home, container, false);
        layout = (LinearLayout)view.findViewById(R.id.linearLayout);

        // Rows are added once per fragment instance; a restored page gets its rows back from the
        // fragment manager.
        if (!created && savedInstanceState == null) {
            // A null page, or a page with a null tile list, leaves the layout empty, but created
            // is still set below.
            HomePageModel page = (HomePageModel) SybeMexConfig.getPage(this);
            if (page != null) {
                List<HomeTile> tiles = page.tiles;

                if (tiles != null) {
                    List<List<HomeTile>> rows = new ArrayList<List<HomeTile>>();

                    if (tiles.size() != 0) {
                        // The first tile always opens a row; only a FULL size closes that row at
                        // once, because the checks inside the loop apply from the second tile on.
                        HomeTile tile = tiles.get(0);

                        List<HomeTile> tileList = new ArrayList<HomeTile>();
                        tileList.add(tile);

                        if (tile.getSize() == HomeTile.TileSize.FULL) {
                            rows.add(tileList);
                            tileList = new ArrayList<>();
                        }

                        for (int i = 1; i < tiles.size(); i++) {
                            tile = tiles.get(i);
                            HomeTile.TileSize size = tile.getSize();
                            boolean completeRow = false;
                            // The tile is added before the checks, so the count includes it: a
                            // HALF closes a row holding two or more tiles, a QUARTER one holding
                            // four or more, and a FULL or an ad tile closes the row whatever it
                            // holds.
                            tileList.add(tile);

                            if (size == HomeTile.TileSize.FULL) completeRow = true;
                            if (size == HomeTile.TileSize.HALF && tileList.size() > 1) completeRow = true;
                            if (size == HomeTile.TileSize.QUARTER && tileList.size() > 3) completeRow = true;
                            if (tile.getType() == HomeTile.Type.STD_ADS) completeRow = true;

                            // For sizes HALF, HALF, FULL, QUARTER: the first HALF opens [H], the
                            // second makes [H,H] and closes it, FULL closes [F] alone, and QUARTER
                            // stays open as [Q] until after the loop, giving three rows.
                            if (completeRow) {
                                rows.add(tileList);
                                tileList = new ArrayList<>();
                            }
                        }

                        // A row still open after the last tile is shown as it is.
                        if (!tileList.isEmpty()) {
                            rows.add(tileList);
                        }
                    }

                    FragmentTransaction transaction;

                    // The row index gives the child fragment tag, row0, row1 and so on, in the
                    // same order as the rows list.
                    for (int i = 0; i < rows.size(); i++) {
                        List<HomeTile> tileList = rows.get(i);

                        // Full row
                        if (tileList.size() == 1) {
                            FullRowView frag = new FullRowView();

                            transaction = getChildFragmentManager().beginTransaction();
                            transaction.add(layout.getId(), frag,
                                    "row" + i);
                            // commit only schedules the add, so the same row object is given its
                            // tile view just after.
                            transaction.commit();

                            HomeTile tile = tileList.get(0);

                            BaseTileView innerView = createView(tile.getType());
                            innerView.setTileModel(tile);

                            frag.setInnerFragment(innerView, tile);
                        } else if (tileList.size() == 2) {
                            HalfRowView frag = new HalfRowView();

                            transaction = getChildFragmentManager().beginTransaction();
                            transaction.add(layout.getId(), frag,
                                    "row" + i);
                            transaction.commit();

                            HomeTile tile1 = tileList.get(0);

                            BaseTileView innerView = createView(tile1.getType());
                            innerView.setTileModel(tile1);

                            // The first tile goes on the left and the second on the right, keeping
                            // the order from the config.
                            frag.setLeftFragment(innerView);

                            HomeTile tile2 = tileList.get(1);
                            BaseTileView innerView2 = createView(tile2.getType());
                            innerView2.setTileModel(tile2);

                            frag.setRightFragment(innerView2);
                        }
                    }
                }
            }
        }

        // Set whether or not rows were built, so a missing page is not looked up again for this
        // instance.
        created = true;

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a page view on every resume, not only the first, using the application context.
        Util.logPageView(getActivity().getApplicationContext(), this);
    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
