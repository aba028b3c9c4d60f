/*
 * Ties a WebView to the fragment's view lifetime. onCreateView inflates custom_layout, turns on
 * JavaScript and installs PageClient, onViewCreated calls refresh, and onDestroyView destroys the
 * WebView. PageClient is an inner class that reads intercept and javascript_src at each event, so
 * their values at load time are the ones that count. Subclasses such as WebPageView override
 * refresh to choose the address.
 */
package com.bradanor.mobilemet.views.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.Util;
import com.sybemex.forecastsdk.utils.Logger;
import com.wsil.android.weather.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The base of the app's web pages: shows custom_layout, whose WebView (id webview) runs
 * JavaScript, and loads the "url" argument when there is one. Subclasses set the fields before
 * onCreateView returns; refresh() runs once the view is created. After each page loads, the asset
 * script javascript_src runs on it when one is set, and with intercept set the links the page
 * follows open in the browser rather than here.
 */
public class TabletWebView extends Fragment implements Util.PageRefresh {
    private static final String LOG_TAG = "TabletWebView";

    /** The layout to show; it holds the WebView. */
    protected int custom_layout = R.layout.web_view;

    /** The asset script run after each page load, or null for none. */
    protected String javascript_src = null;

    /** Whether links the page follows open in the browser. */
    protected boolean intercept = false;

    /** The layout's WebView, from onCreateView until onDestroyView. */
    protected WebView webview;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opts the fragment into the host's options-menu callbacks.
        setHasOptionsMenu(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // custom_layout is read here, so a subclass sets it in its constructor, and the layout
        // must hold a WebView with id webview.
        View view = inflater.inflate(custom_layout, container, false);

        webview = view.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new PageClient());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The field is null afterwards, so refresh must not run after this point.
        webview.destroy();
        webview = null;
    }

    /**
     * Loads the "url" argument; without one the page stays as it is.
     */
    @Override
    public void refresh() {
        String url = getArguments().getString("url");

        if (url != null) {
            webview.loadUrl(url);
        }
    }

    /**
     * The text of the asset, or null when it cannot be read.
     */
    @Nullable
    private String readAsset(String name) {
        try (InputStream in = requireContext().getAssets().open(name)) {
            // Collects every chunk before decoding, so a UTF-8 character split across two
            // 4096-byte reads stays whole.
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Returning null makes onPageFinished skip the script for this load; the next load
            // tries again.
            Logger.eLog(LOG_TAG, "Cannot read the script " + name, e, getContext());
            return null;
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the address itself, while returning true marks
            // it handled once the browser intent is sent. Loads started with loadUrl don't pass
            // through here, so refresh's address always loads in place.
            if (!intercept) {
                return false;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // isAdded protects readAsset's requireContext, which throws once the fragment is
            // detached. The script is read again on every page load.
            if (javascript_src != null && isAdded()) {
                String script = readAsset(javascript_src);
                if (script != null) {
                    // The null callback discards the script's result.
                    view.evaluateJavascript(script, null);
                }
            }
        }
    }
}
