/*
 * Hosts the alerts inbox fragment in its container, set up to show the push-alerts switch and the
 * Done action.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import android.os.Bundle;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.core.BaseActivity;

/**
 * Shows the alerts inbox with its push-alerts switch and a Done action that closes it.
 */
public class BSAlertsInboxActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bsalerts_title);
        setContentView(R.layout.activity_bsalerts_inbox);
        // After recreation the fragment manager restores the inbox already there.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // 0 keeps the switch visible, since the fragment treats only the value 1 as
            // inbox-only.
            args.putInt("inboxOnly", 0);
            // 1 makes the fragment add the Done menu item, whose handler finishes this activity.
            args.putInt("allowDone", 1);
            BSAlertsInboxFragment inbox = new BSAlertsInboxFragment();
            inbox.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.bsalerts_container, inbox).commit();
        }
    }
}
