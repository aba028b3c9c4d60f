package com.bradanor.mobilemet.modules.application.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Passes requests for a tab to the registered handler and keeps the last selected tab across
 * restarts.
 */
public class TabController {
    private static final String PREFS = "settings";
    private static final String KEY_SELECTED_TAB = "selectedTab";

    /**
     * The kinds of page. The display modes switch on the ordinals, so keep this order. The names
     * are sent in the "tab" extra; a config or push type "std-ext-web" names STD_EXT_WEB.
     */
    public enum TabType {
        STD_MAP,
        STD_ALERTS,
        STD_WEB,
        STD_EXT_WEB,
        STD_TILES,
        STD_RSS,
        STD_MEDIA,
        STD_UGC,
        STD_RSS_ARTICLE,
        STD_TWITTER,
        STD_FORECAST
    }

    /**
     * Shows the tabs asked for, and the popup messages asked for by string resource id.
     */
    public interface OnTabRequestHandler {
        void onTabRequested(TabType type);
        void onPopupMessageRequested(int id);
    }

    private OnTabRequestHandler onTabRequestHandler;
    private TabType selectedTab;

    public TabController() {
    }

    public void setOnTabRequestHandler(@Nullable OnTabRequestHandler handler) {
        this.onTabRequestHandler = handler;
    }

    /**
     * The last selected tab, or null when none was selected yet.
     */
    @Nullable
    public TabType getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(@Nullable TabType type) {
        this.selectedTab = type;
    }

    /**
     * Selects the tab and asks the handler to show it; without a handler only the selection
     * changes.
     */
    public void requestTab(TabType type) {
        selectedTab = type;

        if (onTabRequestHandler != null) {
            onTabRequestHandler.onTabRequested(type);
        }
    }

    /**
     * Reads the last selected tab from the "settings" preferences.
     */
    public void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_SELECTED_TAB, null);

        selectedTab = name != null ? TabType.valueOf(name) : null;
    }

    /**
     * Stores the last selected tab in the "settings" preferences.
     */
    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();

        if (selectedTab != null) {
            editor.putString(KEY_SELECTED_TAB, selectedTab.name());
        } else {
            editor.remove(KEY_SELECTED_TAB);
        }
        editor.apply();
    }
}
