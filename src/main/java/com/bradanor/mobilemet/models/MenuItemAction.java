package com.bradanor.mobilemet.models;

import android.content.Context;
import android.content.Intent;

import com.bradanor.mobilemet.activities.PlainTextActivity;

/**
 * One item of the About menu, made from a string array of the resources: its title, then the
 * text it shows.
 */
public class MenuItemAction {
    public final String title;
    public final String text;

    public MenuItemAction(String[] tokens) {
        this.title = tokens[0];
        this.text = tokens.length > 1 ? tokens[1] : "";
    }

    /**
     * Opens the item's text under its title.
     */
    public Intent createIntent(Context context) {
        return new Intent(context, PlainTextActivity.class)
                .putExtra("caption", title)
                .putExtra("text", text);
    }
}
