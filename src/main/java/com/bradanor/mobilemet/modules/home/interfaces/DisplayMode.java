/*
 * Declares what differs between display modes: which fragment or intent factory serves each tab
 * type, how the action bar and navigation adapter are set up, how web pages open and which options
 * menu is used.
 */
package com.bradanor.mobilemet.modules.home.interfaces;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.home.models.NavItemAdapter;

public interface DisplayMode {
    Class<? extends Fragment> getDisplayClass(TabController.TabType type, Context context);
    TabIntentFactory getIntentFactory(TabController.TabType type);
    void init(AppCompatActivity activity);
    NavItemAdapter<?> initNavItemAdapter(AppCompatActivity activity);
    void showWebPage(AppCompatActivity activity, String url, String title);
    int getMenuID();
}
