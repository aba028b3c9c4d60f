/*
 * Replaces the base refresh with a chain of fallbacks for the address to load.
 */
package com.bradanor.mobilemet.views.web;

import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;

/**
 * The web page tab: shows the address of its config page ("page_id"), or the "url" argument when
 * it is opened for one address (WebViewActivity, the tablet's web dialog), or the "dataURL"
 * argument a web push opens it on.
 */
public class WebPageView extends TabletWebView {
    @Override
    public void refresh() {
        // getString with a default gives "dataURL" when "url" is missing or null. Only when both
        // are null does the config page's url count; if that is null too, nothing loads.
        String url = getArguments().getString("url", getArguments().getString("dataURL"));

        if (url == null) {
            PageModel page = SybeMexConfig.getPage(this);
            url = page != null ? page.url : null;
        }
        if (url != null) {
            webview.loadUrl(url);
        }
    }
}
