/*
 * Builds an implicit ACTION_VIEW Intent for the page's url, which the system hands to an app that
 * can view it. The page must have a url, which PageModel leaves optional.
 */
package com.bradanor.mobilemet.modules.home.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.home.interfaces.TabIntentFactory;

/**
 * Opens the page's address in the browser.
 */
public class ExternalBrowserIntentFactory implements TabIntentFactory {
    @Override
    public Intent createIntent(Context context, PageModel page) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page.url));
    }
}
