/*
 * A callback for a choice made in the side navigation.
 */
package com.bradanor.mobilemet.modules.home.interfaces;

/**
 * Hears a page picked in the side navigation, by its position.
 */
public interface NavigationListener {
    void onPageSelected(int position);
}
