/*
 * Lets the side navigation list pages by title and open them by kind without knowing their
 * classes.
 */
package com.bradanor.mobilemet.modules.home.interfaces;

import com.bradanor.mobilemet.modules.application.controllers.TabController;

/**
 * An entry of the side navigation: its title and the kind of page it opens.
 */
public interface NavTab {
    String getMenuTitle();
    TabController.TabType getType();
}
