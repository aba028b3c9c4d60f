/*
 * Builds an explicit Intent for the activity class given at construction. The Intent carries no
 * extras, so the activity itself decides what to show.
 */
package com.bradanor.mobilemet.modules.home.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.home.interfaces.TabIntentFactory;

/**
 * Opens the page in its own popup activity.
 */
public class PopupIntentFactory<T extends Activity> implements TabIntentFactory {
    /**
     * The bound on Activity means only an activity class can be given.
     */
    private final Class<T> popup;

    public PopupIntentFactory(Class<T> popup) {
        this.popup = popup;
    }

    @Override
    public Intent createIntent(Context context, PageModel page) {
        return new Intent(context, popup);
    }
}
