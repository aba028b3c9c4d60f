/*
 * Supplies the navigation menu rows, one title per tab, and turns menu taps, tab requests and
 * popup requests into calls on a delegate that shows pages and dialogs. It also records the index
 * of the page last shown, which onPageSelected and onTabRequested both update.
 */
package com.bradanor.mobilemet.modules.home.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.home.interfaces.NavTab;
import com.bradanor.mobilemet.modules.home.interfaces.NavigationListener;
import com.wsil.android.weather.R;

public class NavItemAdapter<U extends NavTab> extends ArrayAdapter<U> implements NavigationListener, TabController.OnTabRequestHandler {
    /**
     * Starts at 0 and is changed only by onPageSelected and onTabRequested.
     */
    private int currentIndex;
    /**
     * May stay null; every callback checks it and then skips the delegate call.
     */
    public NavItemAdapterDelegate delegate;

    public interface NavItemAdapterDelegate {
        void showPage(int position, NavTab tab);
        void showAlertDataFailedDialog();
        void showUploadFailedDialog();
        void hideMenu();
    }

    public NavItemAdapter(Context context, U[] navTabs) {
        // The resource id is 0 because getView inflates nav_row itself instead of using the base
        // adapter's layout.
        super(context, 0, navTabs);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent ){
        ViewHolder holder = null;

        if( v == null ){
            v = LayoutInflater.from(getContext()).inflate(R.layout.nav_row, null);

            holder = new ViewHolder();
            holder.titleView = (TextView)v.findViewById(R.id.row_title);

            v.setTag(holder);
        }else{
            // A recycled row keeps its holder in the tag, so its title view is not looked up
            // again.
            holder = (ViewHolder)v.getTag();
        }

        NavTab tab = getItem( position );

        holder.titleView.setText(tab.getMenuTitle());

        return v;
    }

    @Override
    public void onPageSelected(int position) {
        if( delegate != null ){
            NavTab tab = getItem(position);

            delegate.showPage( position, tab );
            delegate.hideMenu();
        }

        // Recorded even when no delegate is set, so the index follows the selection either way.
        currentIndex = position;
    }

    @Override
    public void onPopupMessageRequested(int id) {
        // Only these two string ids open a dialog; any other id is ignored.
        switch (id) {
            case R.string.alertDataFailed:
                if (delegate != null) {
                    delegate.showAlertDataFailedDialog();
                }
                break;
            case R.string.uploadFailed:
                if (delegate != null) {
                    delegate.showUploadFailedDialog();
                }
                break;
        }
    }

    @Override
    public void onTabRequested(TabController.TabType type) {
        int count = getCount();

        // Shows the first tab of the requested type; if none matches, neither the page nor
        // currentIndex changes, and unlike a menu tap the menu is not hidden.
        for (int i=0; i < count; i++) {
            NavTab navTab = getItem(i);
            if (navTab.getType() == type) {
                if (delegate != null) {
                    delegate.showPage( i, navTab );
                }

                currentIndex = i;

                break;
            }
        }
    }

    private class ViewHolder {
        public TextView titleView;
    }
}
