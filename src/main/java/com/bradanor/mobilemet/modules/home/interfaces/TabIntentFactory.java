/*
 * A strategy that turns a page into the Intent that starts it, so each kind of page can open in
 * its own way.
 */
package com.bradanor.mobilemet.modules.home.interfaces;

import android.content.Context;
import android.content.Intent;

import com.bradanor.mobilemet.modules.config.models.pages.PageModel;

/**
 * Opens a page that is not shown in the app's page area: the Intent that starts it.
 */
public interface TabIntentFactory {
    Intent createIntent(Context context, PageModel page);
}
