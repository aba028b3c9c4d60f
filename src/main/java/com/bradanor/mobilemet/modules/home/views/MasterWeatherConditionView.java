/*
 * Builds the current-conditions tile on a horizontal RecyclerView. onCreateView sets up a paging
 * list whose scroll listener reports each location that settles fully in view. It also builds the
 * adapter from WeatherMapView.getLocations and starts listening to the device through
 * deviceListener, and onDestroyView undoes both. locationShown remembers the last uuid, so each
 * newly shown location is sent only once. showListOrText switches between the list and the text
 * whenever the adapter's data change as a whole.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.wsil.android.weather.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Home tile of the current conditions: one page per location (the device location, then the
 * favourites, the active one first), swiped sideways. The location a swipe settles on is
 * broadcast as "forecastTileChangedLocation" with its "uuid", which the map tile follows. Without
 * locations a text shows instead, and tapping it opens the forecast page.
 */
public class MasterWeatherConditionView extends BaseTileView {

    /** The local broadcast of the location shown, with its "uuid" extra. */
    static final String LOCATION_CHANGED = "forecastTileChangedLocation";

    /**
     * Set in onCreateView; supplies the tab controller and the context for broadcasts.
     */
    SybeMexApplication application;
    /**
     * Null before the first view and after onDestroyView; each call to setupAdapter replaces it
     * with a new one.
     */
    WeatherConditionAdapter adapter;
    RecyclerView recyclerView;
    TextView noLocTextView;

    /**
     * One listener for the fragment's whole life, added with each view and removed with it, so
     * each view registers it once.
     */
    private final DeviceLocationListener deviceListener = new DeviceLocationListener(this);
    /**
     * The uuid last broadcast, null until the first one. It outlives onDestroyView, so a new view
     * does not resend the location it settles on if that is unchanged.
     */
    private String shownUuid;

    //// Fragment Lifecycle ////

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        application = SybeMexApplication.getInstance();
        noLocTextView = (TextView)fragmentView.findViewById(R.id.noLocTextView);
        recyclerView = (RecyclerView)fragmentView.findViewById(R.id.conditionsRecyclerView);

        // Horizontal and not reversed, so position 0 is the leftmost page.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The snap helper settles each swipe on one whole page, which
        // findFirstCompletelyVisibleItemPosition then finds.
        new PagerSnapHelper().attachToRecyclerView(recyclerView);
        // RecyclerView also calls onScrolled with zero deltas after a layout changes the visible
        // range, so the first page is reported without a swipe.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Mid-swipe no page is whole, and nothing is sent.
                int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                // adapter is null once onDestroyView has run, so a late scroll callback does
                // nothing.
                if(adapter != null && position != RecyclerView.NO_POSITION) {
                    locationShown(adapter.locations.get(position));
                }
            }
        });

        setupAdapter();
        // Paired with the removal in onDestroyView.
        BSDeviceManager.getInstance().addDeviceChangeListener(deviceListener);

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BSDeviceManager.getInstance().removeDeviceChangeListener(deviceListener);
        // Recycles the pages, so their locations stop updating them.
        recyclerView.setAdapter(null);
        adapter = null;
    }

    //// Class Helpers ////

    /**
     * Shows the locations in a new adapter, and fetches their weather. The list shows while the
     * adapter has locations, and the no-location text otherwise.
     */
    void setupAdapter() {
        // A new adapter each call, so the pages start fresh; setAdapter below drops the old one.
        adapter = new WeatherConditionAdapter(getActivity());
        adapter.setLocations(WeatherMapView.getLocations());
        // Only onChanged is handled: notifyDataSetChanged toggles the list and the text, while
        // item-range notices leave them as they are.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                showListOrText();
            }
        });
        recyclerView.setAdapter(adapter);
        // The observer sees only later changes, so the starting state is set here.
        showListOrText();
    }

    /**
     * Shows the list, or without locations the no-location text, whose tap opens the forecast
     * page.
     */
    private void showListOrText() {
        if(adapter.getItemCount() == 0) {
            noLocTextView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE, so the list keeps its place in the tile's layout.
            recyclerView.setVisibility(View.INVISIBLE);
            // Set each time the text shows; the new listener replaces the old one.
            noLocTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    application.tabController.requestTab(TabController.TabType.STD_FORECAST);
                }
            });
        }
        else {
            noLocTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Broadcasts the location when it is not the one shown before.
     */
    private void locationShown(BSLocationModel location) {
        // Example: the first call finds shownUuid null, so equals is false and the location is
        // sent; further scroll events on the same page then return here.
        if(location.getUuid().equals(shownUuid)) {
            return;
        }
        shownUuid = location.getUuid();

        Intent intent = new Intent(LOCATION_CHANGED);
        intent.putExtra("uuid", shownUuid);
        // LocalBroadcastManager delivers the intent only within this app's process.
        LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.master_weather_tile;
    }

    /**
     * A page of WeatherConditionViewHolder per location. A page listens to its location's weather
     * from its bind until it is recycled.
     */
    static class WeatherConditionAdapter extends RecyclerView.Adapter<WeatherConditionViewHolder> {

        /** The weather the pages show. */
        private static final List<BSWeatherLocationModel.BSWeatherType> SHOWN_WEATHER = Arrays.asList(
                BSWeatherLocationModel.BSWeatherType.CURRENT_CONDITIONS,
                BSWeatherLocationModel.BSWeatherType.DAILY_FORECAST,
                BSWeatherLocationModel.BSWeatherType.ALERTS);

        /**
         * Handed to every page the adapter creates.
         */
        private final Activity activity;
        /**
         * Starts empty, so getItemCount is 0 until setLocations runs.
         */
        List<BSLocationModel> locations = new ArrayList<BSLocationModel>();

        WeatherConditionAdapter(Activity activity) {
            this.activity = activity;
        }

        /**
         * Shows these locations, and fetches the weather the pages show for each.
         */
        void setLocations(List<BSLocationModel> locations) {
            // Keeps the given list itself, not a copy, so later changes to it show only after a
            // data-change notice.
            this.locations = locations;
            for(BSLocationModel location : locations) {
                location.refreshWeatherData(SHOWN_WEATHER, false);
            }
        }

        /**
         * True when any entry is a BSDeviceLocationModel; false for an empty list.
         */
        boolean hasDeviceLocation() {
            for(BSLocationModel location : locations) {
                if(location instanceof BSDeviceLocationModel) {
                    return true;
                }
            }
            return false;
        }

        @NonNull
        @Override
        public WeatherConditionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WeatherConditionViewHolder(parent, activity);
        }

        @Override
        public void onBindViewHolder(@NonNull WeatherConditionViewHolder holder, int position) {
            holder.onBindData(locations.get(position));
        }

        @Override
        public int getItemCount() {
            // This count decides whether showListOrText shows the list or the text.
            return locations.size();
        }

        @Override
        public void onViewRecycled(@NonNull WeatherConditionViewHolder holder) {
            // A page stops listening to its location only when it is recycled, so pages scrolled
            // out and back are still up to date.
            holder.viewDetached();
            holder.viewRecycled();
        }
    }
}
