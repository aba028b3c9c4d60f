/*
 * Hosts a TabletArticlesViewPager fragment built from the "fragmentArgs" bundle in the starting
 * intent, and sets up an ad with that bundle's page_id. The action bar shows the logo with no
 * title, up closes the screen, and each resume logs a page view.
 */
package com.bradanor.mobilemet.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.views.tiles.TabletArticlesViewPager;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.wsil.android.weather.R;

public class TabletArticlesActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tablet_articles_wrapper);
        // The starting intent must carry this bundle; page_id is read from it before anything
        // else.
        Bundle args =  getIntent().getBundleExtra ("fragmentArgs");

        Util.setupAd(this, args.getInt("page_id"), 1, false);

        // On recreation the FragmentManager restores the fragment itself, so adding it again would
        // stack a second copy.
        if(savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final Fragment fragment = new TabletArticlesViewPager();
            fragment.setArguments(args);
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = fragmentManager.beginTransaction();
            // The tag lets later code find this fragment by name.
            fragmentTransaction.replace(R.id.view_frame,fragment, "articles_view_pager");
            fragmentTransaction.commit();
        }

        ActionBar actionBar = getSupportActionBar();
        // Assumes the theme supplies an action bar; a null here throws.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.logo);
        actionBar.setDisplayUseLogoEnabled(true);

        actionBar.setIcon(R.drawable.logo);

        // Title text is hidden, so the logo alone fills the bar.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only up is handled here; other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every resume, so returning to this screen logs another page view.
        Util.logPageView(this.getApplicationContext(), this);
    }

}
