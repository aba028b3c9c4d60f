package com.bradanor.mobilemet.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.views.web.WebPageView;
import com.wsil.android.weather.R;

/**
 * Shows one web page (the "url" extra) under its title (the "title" extra); how phones open web
 * pages.
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * The intent that shows the page at url under the title.
     */
    public static Intent provideIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_page_frame);
        setTitle(getIntent().getStringExtra("title"));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the fragment manager restores the page.
        if (savedInstanceState == null) {
            WebPageView page = new WebPageView();
            page.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.webPageFrame, page)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
