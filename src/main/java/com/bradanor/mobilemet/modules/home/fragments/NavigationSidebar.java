/*
 * Shows the navigation menu as a list and passes each tapped position to the adapter given to
 * setNavItemAdapter, so one object both fills the rows and reacts to the choice.
 */
package com.bradanor.mobilemet.modules.home.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.bradanor.mobilemet.modules.home.interfaces.NavigationListener;
import com.bradanor.mobilemet.modules.home.models.NavItemAdapter;
import com.wsil.android.weather.R;

public class NavigationSidebar extends ListFragment {

    /**
     * Null until setNavItemAdapter runs, so taps before then get only the base handling.
     */
    private NavigationListener listener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Inflates nav_list without attaching it to the container.
		return inflater.inflate( R.layout.nav_list, null);
    }

    @Override
    public void onListItemClick( ListView l, View v, int position, long id ) {
        super.onListItemClick( l, v, position, id );

        if( listener != null ){
            listener.onPageSelected( position );
        }
    }

    public void setNavItemAdapter(NavItemAdapter<?> adapter) {
        setListAdapter(adapter);
        listener = adapter;
    }
}
