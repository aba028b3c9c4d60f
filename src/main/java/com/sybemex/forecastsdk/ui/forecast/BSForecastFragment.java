/*
 * Shows a ViewPager with one BSForecastLocationFragment per location from
 * dataSource.getOrderedLocationList(true), the pages being held in the list inside
 * ForecastPagerAdapter. Listeners registered in onCreateView and removed in onDestroyView keep the
 * pages in step with locations added or deleted, device location switched on or off, and unit
 * changes. Page selection and onResume tie the pager position to the index in the ordered list,
 * and the visible location is reported to BSFavLocManager. The ad units, data source and delegate
 * held here are handed to each page as it is created, and setAdUnits also pushes new ad units to
 * existing pages.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BSLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.BaronForecastListener;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BaseLocationModel;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxActivity;
import com.sybemex.forecastsdk.ui.dialogs.UnitPrefsDialog;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 *  Pages through the forecasts of the ordered locations, one page per location.
 */

public class BSForecastFragment extends Fragment implements ViewPager.OnPageChangeListener, BSLocationDelegate{

    /**
     * Null until onCreateView runs, so every method that reads the adapter, including setAdUnits
     * and the listener callbacks, needs the view to exist first.
     */
    private ViewPager viewPager;
    private TextView noLocationsTextView;
    /**
     * Given to each page fragment and also used to forward map button presses from
     * radarViewMapButtonPressed.
     */
    private BSLocationDelegate delegate;
    /**
     * The same list reference is given to every page, so pages share one ad list rather than
     * holding copies.
     */
    protected ArrayList<BSAdInfo> adUnits = new ArrayList<>();
    /**
     * Pages keep the data source they were given at creation, so setDataSource only affects pages
     * created after it.
     */
    private BSLocationDataSource dataSource;

    public BSForecastFragment() {
        adUnits.add(new BSAdInfo("/00000/AD_UNIT_PLACEHOLDER_1", "square"));
        adUnits.add(new BSAdInfo( "/00000/AD_UNIT_PLACEHOLDER_2", "square"));
        adUnits.add(new BSAdInfo( "/00000/AD_UNIT_PLACEHOLDER_1", "banner"));
        adUnits.add(new BSAdInfo( "/00000/AD_UNIT_PLACEHOLDER_2", "square"));
        this.dataSource = new BSLocationManager();
        // A non-null forecastAdKeys replaces the four default entries entirely instead of adding
        // to them.
        if (BaronForecast.getInstance().forecastAdKeys != null){
            adUnits = BaronForecast.getInstance().forecastAdKeys;
        }
    }

    private com.sybemex.forecastsdk.controllers.BSFavLocManagerListener locListener = new com.sybemex.forecastsdk.controllers.BSFavLocManagerListener() {
        @Override protected void locationAdded(BSLocationModel model) {
            // New pages are appended at the end of the pager whatever their place in the ordered
            // list.
            addForecastLocationFragment(model);
        }

        @Override public void alertTappedForLocation(BSLocationModel model) {
            // The alert view is pushed onto the back stack in R.id.alertContainer, so Back returns
            // to the pager, and commitAllowingStateLoss avoids an exception if the state was
            // already saved.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            AlertDisplayFragment alertDisplayFragment = new AlertDisplayFragment();
            fragmentTransaction.replace(R.id.alertContainer, alertDisplayFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }

        // The position used is the index in getOrderedLocationList(true). If no entry equals the
        // model, the current page stays.
        public void selectedLocationChanged(BSLocationModel model) {
            List<BSLocationModel> locations = dataSource.getOrderedLocationList(true);
            for (int position = 0; position < locations.size(); position++){
                if (locations.get(position).equals(model)){
                    viewPager.setCurrentItem(position);
                    break;
                }
            }
        }

        @Override protected void locationDeleted(String locationID) {
            // Pages are matched by location id in ForecastPagerAdapter.removeFragment.
            removeForecastLocationFragment(locationID);
        }
    };

    private com.sybemex.forecastsdk.controllers.BSDeviceManagerListener deviceListener = new com.sybemex.forecastsdk.controllers.BSDeviceManagerListener() {
        @Override protected void currentLocationEnabled(BSDeviceLocationModel model) {
            addDeviceLocationFragment();
        }

        @Override protected void currentLocationDisabled(BSDeviceLocationModel model) {
            removeDeviceLocationFragment();
        }
    };

    private BaronForecastListener baronListener = new BaronForecastListener() {
        @Override public void unitsUpdated(){
            updateMetrics();
        }
    };

    private void addDeviceLocationFragment() {
        addForecastLocationFragment(this.dataSource.getDeviceLocation());
    }

    private void addForecastLocationFragment(BSLocationModel model) {
        // The second argument is true only for the device location model, which lets the page
        // treat the current position differently from saved places.
        BSForecastLocationFragment bsForecastLocationFragment = BSForecastLocationFragment.newInstance(model.getUuid(), (model instanceof BSDeviceLocationModel));
        bsForecastLocationFragment.setAdUnits(adUnits);
        bsForecastLocationFragment.setDataSource(dataSource);
        bsForecastLocationFragment.setDelegate(delegate);
        ForecastPagerAdapter pagerAdapter = (ForecastPagerAdapter) viewPager.getAdapter();
        pagerAdapter.addFragment(bsForecastLocationFragment);
    }

    /**
     * All pages are built first and added in one call, so the adapter calls notifyDataSetChanged
     * once instead of once per location.
     */
    private void addForecastLocationFragments(List<BSLocationModel> models) {
        List<BSForecastLocationFragment> fragments = new ArrayList<>();
        for (BSLocationModel model: models){
            BSForecastLocationFragment bsForecastLocationFragment = BSForecastLocationFragment.newInstance(model.getUuid(), (model instanceof BSDeviceLocationModel));
            bsForecastLocationFragment.setAdUnits(adUnits);
            bsForecastLocationFragment.setDataSource(dataSource);
            bsForecastLocationFragment.setDelegate(delegate);
            fragments.add(bsForecastLocationFragment);
        }

        ForecastPagerAdapter pagerAdapter = (ForecastPagerAdapter) viewPager.getAdapter();
        pagerAdapter.addFragments(fragments);
    }

    public static BSForecastFragment newInstance() {
        return new BSForecastFragment();
    }

    /**
     * Rebuilds every page from scratch: the adapter is emptied, each model in order has
     * refreshWeatherData(true) called and gets a new page, then the old index is restored; if the
     * list became shorter, ViewPager clamps the index to the last page.
     */
    private void reloadForecastLocationFragments(){
        int currentItem = viewPager.getCurrentItem();
        ForecastPagerAdapter pagerAdapter = (ForecastPagerAdapter) viewPager.getAdapter();
        pagerAdapter.clearAllItems();
        List<BSLocationModel> list = this.dataSource.getOrderedLocationList(true);
        for (int i = 0; i < list.size(); i++){
            BSLocationModel model = list.get(i);
            model.refreshWeatherData(true);
            addForecastLocationFragment(model);
        }
        viewPager.setCurrentItem(currentItem);
    }

    private void removeDeviceLocationFragment(){
        BaseLocationModel model = this.dataSource.getDeviceLocation();
        // A null device location means there is no device page to remove.
        if (model !=  null){
            removeForecastLocationFragment(model.getUuid());
        }
    }

    private void removeForecastLocationFragment(String locationID) {
        ForecastPagerAdapter pagerAdapter = (ForecastPagerAdapter) viewPager.getAdapter();
        pagerAdapter.removeFragment(locationID);
    }

    private void showPrefsDialog() {
        UnitPrefsDialog newFragment = new UnitPrefsDialog();
        // The dialog's unit changes come back through baronListener.unitsUpdated rather than
        // through this fragment.
        newFragment.show(getFragmentManager(), "unit_prefs_dialog_popup");
    }

    private void updateMetrics(){
        ForecastPagerAdapter pagerAdapter = (ForecastPagerAdapter) viewPager.getAdapter();
        pagerAdapter.udpateMetrics();
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bsforecastview, container, false);
        this.viewPager = view.findViewById(R.id.forecast_viewpager);
        // Up to four pages on each side of the current one are kept alive, so swiping nearby does
        // not recreate their views.
        this.viewPager.setOffscreenPageLimit(4);
        ForecastPagerAdapter pagerAdapter = new ForecastPagerAdapter(getChildFragmentManager());
        this.viewPager.setAdapter(pagerAdapter);
        this.viewPager.addOnPageChangeListener(this);

        List<BSLocationModel> list = this.dataSource.getOrderedLocationList(true);
        addForecastLocationFragments(list);
        this.noLocationsTextView = view.findViewById(R.id.tv_noLocationsMsg);
        // INVISIBLE rather than GONE keeps the message's layout space reserved.
        this.noLocationsTextView.setVisibility((list.isEmpty()) ? View.VISIBLE : View.INVISIBLE);
        BSFavLocManager.getInstance().addLocationChangeListener(locListener);
        BSDeviceManager.getInstance().addDeviceChangeListener(deviceListener);
        BaronForecast.getInstance().addUpdateListener(baronListener);
        // The first page is marked visible here because the pager does not report its initial page
        // through onPageSelected.
        if (list.size() > 0){
            BSFavLocManager.getInstance().setLocationVisible(list.get(0));
        }
        return view;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops the singletons from calling into a viewPager that belongs to a
        // destroyed view.
        BSFavLocManager.getInstance().removeLocationChangeListener(locListener);
        BSDeviceManager.getInstance().removeDeviceChangeListener(deviceListener);
        BaronForecast.getInstance().removeUpdateListener(baronListener);
    }

    @Override public void onDetach() {
        super.onDetach();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Each id is tested on its own, and the method always returns true, so every menu item is
        // treated as handled here.
        if (menuId == R.id.action_locations) {
            startActivity(new Intent(getContext(), BSLocationsActivity.class));
        }
        if (menuId == R.id.action_inbox) {
            // When the host app has registered an alerts view handler, the handler shows the
            // alerts instead of a new activity being started.
            if (BaronForecast.getInstance().alertsViewHandler == null) {
                startActivity(new Intent(getContext(), BSAlertsInboxActivity.class));
            }else{
                BaronForecast.getInstance().alertsViewHandler.showAlertsView();
            }
        }

        if (menuId == R.id.action_units) {
            showPrefsDialog();
        }


        if (menuId == R.id.action_share) {
            BSLocationModel model = BSFavLocManager.getInstance().getVisibleLocation();
            // Sharing falls back to the first ordered location when none is marked visible; with
            // no locations at all nothing is shared.
            if (model != null){
                ShareUtils.shareForecast(getActivity(), model);
            }else{
                List<BSLocationModel> models = this.dataSource.getOrderedLocationList(true);
                if (models.size()>0){
                    ShareUtils.shareForecast(getActivity(), models.get(0));
                }
            }
        }
        return true;
    }

    @Override public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override public void onPageSelected(int newItem) {
        List<BSLocationModel> locations = this.dataSource.getOrderedLocationList(true);
        // The page index is used as an index into the ordered list, so the pager's pages must be
        // in the same order as that list.
        BSLocationModel model = locations.get(newItem);
        BSFavLocManager.getInstance().setLocationVisible(model);

    }

    @Override public void onPageScrollStateChanged(int state) {
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared and inflated again on each prepare, so the inbox item's visibility
        // follows the current alerts state each time the menu opens.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem item = menu.findItem(R.id.action_inbox);
        item.setVisible(BaronForecast.getInstance().isBaronAlertsActive());
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GPSManager.getInstance().onRequestPermissionsResult(requestCode,permissions,grantResults);
    }


    @Override public void onResume() {
        super.onResume();
        // See if there is a location we'd like to select
        final BaseLocationModel selectedLocation = BSActiveLocationManager.getInstance().getSelectedLocation();
        if (selectedLocation != null) {
            final List<BSLocationModel> items = this.dataSource.getOrderedLocationList(true);
            // position ends at the match's index, or at items.size() when no uuid matches; for
            // example, with three items and the selection at index 2 the pager moves to 2, while
            // an unknown uuid gives 3 and no move.
            int position = 0;
            for (BaseLocationModel item : items) {
                if (item.getUuid().equals(selectedLocation.getUuid())) {
                    break;
                }
                position++;
            }

            if (position < items.size()) {
                viewPager.setCurrentItem(position);
            }

            // Clear the selection
            BSActiveLocationManager.getInstance().clearSelected();
        }
        List<BSLocationModel> items = this.dataSource.getOrderedLocationList(true);
        // Rechecked on each resume because locations may have been edited in another screen while
        // this one was paused.
        noLocationsTextView.setVisibility((items.isEmpty()) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override public void radarViewMapButtonPressed() {
        // Without a delegate the press is ignored.
        if (this.delegate != null){
            this.delegate.radarViewMapButtonPressed();
        }
    }

    public void setAdUnits(ArrayList<BSAdInfo> adUnits) {
        this.adUnits = adUnits;
        ForecastPagerAdapter pagerAdapter = (ForecastPagerAdapter) viewPager.getAdapter();
        // Existing pages get the new list as well as those created later.
        List<BSForecastLocationFragment> fragmentList = pagerAdapter.getFragments();
        if (fragmentList != null){
            for (BSForecastLocationFragment fragment : fragmentList){
                fragment.setAdUnits(this.adUnits);
            }
        }
    }

    public void setDataSource(BSLocationDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDelegate(BSLocationDelegate delegate){
        this.delegate = delegate;
    }

    /**
     * Holds the page fragments itself in mFragmentList; notifyDataSetChanged together with
     * getItemPosition moves, adds or drops pages when that list changes.
     */
    public class ForecastPagerAdapter extends FragmentStatePagerAdapter{
        @Override public Parcelable saveState() {
            // pager state is not saved
            return null;
        }

        private List<BSForecastLocationFragment> mFragmentList = new ArrayList<>();

        public ForecastPagerAdapter(FragmentManager fm) { super(fm);}

        public void addFragment(BSForecastLocationFragment item){
            mFragmentList.add(item);
            notifyDataSetChanged();
        }

        public void addFragments(List<BSForecastLocationFragment> items){
            this.mFragmentList.addAll(items);
            notifyDataSetChanged();
        }

        public void clearAllItems(){
            mFragmentList.clear();
            notifyDataSetChanged();
        }

        @Override public int getCount(){ return mFragmentList.size();}

        public List<BSForecastLocationFragment> getFragments(){
            return mFragmentList;
        }

        /**
         * Returns the stored instance instead of creating a new fragment, so each page keeps the
         * settings given to it at creation.
         */
        @Override public Fragment getItem(int position){return mFragmentList.get(position);}

        /**
         * POSITION_NONE tells ViewPager a page is gone so it gets destroyed; pages still present
         * report their current index, so pages after a removed one shift down.
         */
        @Override public int getItemPosition(@NonNull Object object){
            int index = POSITION_NONE;
            if (mFragmentList.contains(object)){
                index = mFragmentList.indexOf(object);
            }
            return index;
        }

        public void removeFragment(String locationID){
            List<BSForecastLocationFragment> items = this.mFragmentList;
            for (int x = 0; x < items.size(); x++){
                BSForecastLocationFragment forecastLocationFragment = items.get(x);
                String fragmentLocationID = forecastLocationFragment.getLocationID();
                // The id comparison ignores case, and only the first matching page is removed; the
                // loop stops at once, so removal during iteration does not skip entries.
                if (fragmentLocationID.equalsIgnoreCase(locationID)){
                    mFragmentList.remove(forecastLocationFragment);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        public void udpateMetrics(){
            for (BSForecastLocationFragment fragment : mFragmentList){
                // Every page is updated, including those outside the offscreen limit whose views
                // may not exist.
                fragment.updateMetrics();
            }
        }

        public void updateItem(int index, BSForecastLocationFragment fragment){
            // ArrayList.set throws IndexOutOfBoundsException for an index outside 0 to size minus
            // 1.
            mFragmentList.set(index, fragment);
            notifyDataSetChanged();
        }
    }
}
