/*
 * Shows a single article in the web view inherited from TabletWebView. When the arguments carry
 * 'content', refresh builds a full HTML page itself and loads it. That page inlines two raw CSS
 * resources, an optional cover image, the title, an author and date block, and the body; without
 * 'content' the parent's refresh runs instead. onCreateView picks a phone or tablet script for the
 * content case, keeps the container's Context for resource reads and applies the saved text zoom.
 */
package com.bradanor.mobilemet.views.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.sybemex.forecastsdk.utils.Logger;
import com.wsil.android.weather.R;

import java.io.InputStream;

/**
 * Web-based view that represents a specific article.
 */
public class TabletArticlesWebView extends TabletWebView {

    protected static final String TAG = "TabletArticlesWebView";
    /**
     * Taken from the container in onCreateView; the CSS readers depend on it, so before that call
     * they fail and return an empty string.
     */
    private Context articleContext;

    public TabletArticlesWebView() {
        super();

        // Both fields belong to TabletWebView and are set in the constructor, so they are in place
        // before any onCreateView call.
        custom_layout = R.layout.tablet_articles_webview;
        intercept = true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        articleContext = container.getContext();

        // Requires the arguments bundle to be set; the script choice applies only to article
        // content, and other arguments keep the parent's javascript_src.
        Bundle args = getArguments();
        if (args.containsKey("content"))
        {
            if (!getResources().getBoolean(R.bool.tablet_mode))
                javascript_src = "phone_article.js";
            else
                javascript_src = "tablet_article.js";
        }

        // set text zoom level
        SharedPreferences sp = getActivity().getSharedPreferences("settings", android.content.Context.MODE_PRIVATE);
        // default 100 if not set
        int zoomLevel = sp.getInt("articles.webview.zoomlevel", 100);
        // setZoomLevel ignores the call while webview is null, so this relies on
        // super.onCreateView having set it.
        setZoomLevel(zoomLevel);

        return v;
    }

    public String readFontsCSS() {
        try (InputStream is = articleContext.getResources().openRawResource(R.raw.fonts)) {

            // The buffer is sized by available(), the loop reads until end of stream, and the
            // bytes are decoded with the platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            while (is.read(buffer) != -1);

            return new String(buffer);
        } catch (Exception e) {
            Logger.eLog("ArticlesAdapter", "" + e.toString(), getActivity());
        }
        return "";
    }

    /**
     * Same reading scheme as readFontsCSS but for the style resource; its output goes before the
     * fonts CSS in the page head.
     */
    public String readStyleCSS() {
        try (InputStream is = articleContext.getResources().openRawResource(R.raw.style)) {

            int size = is.available();
            byte[] buffer = new byte[size];
            while (is.read(buffer) != -1);

            return new String(buffer);
        } catch (Exception e) {
            Logger.eLog("ArticlesAdapter", "" + e.toString(), getActivity());
        }
        return "";
    }

    @Override
    public void refresh()
    {
        Bundle args = getArguments();
        if (args.containsKey("content"))
        {
            String fontsCss = readFontsCSS();

            // Style CSS comes first and fonts CSS second, each in its own style element, so on
            // equal specificity the fonts rules win.
            StringBuilder sb = new StringBuilder("<html><head><style>" + readStyleCSS() + "</style><style>" + fontsCss + "</style></head><body>");
            sb.append("<div id=\"header\">");
            // The cover image is added only when 'img' is present, but the title is always
            // written, and a missing title appends the text null.
            if (args.getString("img") != null)
            {
                String coverImageUrl = args.getString("img");
                sb.append("<img width=\"100%%\" src=\"")
                        .append(coverImageUrl)
                        .append("\"/>");
            }

            // display title
            sb.append("<h3>")
                    .append(args.getString("title"))
                    .append("</h3>");

            sb.append("</div>");

            // show author info
            String author = args.getString("author");
            String date = args.getString("date");

            // The author block needs both author and date; if either is missing, neither is shown.
            if (author != null && date != null) {
                sb.append("<div id=\"author-info\">")
                        .append("<div id=\"author\">")
                        .append(author)
                        .append("</div>");
                sb.append("<div id=\"date\">")
                        .append(date)
                        .append("</div>")
                        .append("</div>");
            }

            // display content
            sb.append("<div style=\"color:#212121;font-family: Helvetica, Arial, 'Lucida Grande', sans-serif; font-weight:300; font-size: 20px; font-stretch:normal;\">")
                    .append(args.getString("content"))
                    .append("</div>").append("</body></html>");

            // All argument strings are inserted verbatim, so content is rendered as HTML; with a
            // null base URL the page loads as UTF-8 data.
            webview.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
        }
        else
            super.refresh();
    }

    /**
     * Sets the zoom level of the webview. Recognized values for scale
     * are 50, 75, 100, 150, and 200; any other value uses the normal size.
     * @param scale text zoom level in percent
     */
    public void setZoomLevel(int scale)
    {
        // Has no effect while webview is null.
        if (webview != null)
        {
            switch (scale)
            {
                case 50:
                    webview.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
                    break;
                case 75:
                    webview.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
                    break;
                case 100:
                    webview.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
                    break;
                case 150:
                    webview.getSettings().setTextSize(WebSettings.TextSize.LARGER);
                    break;
                case 200:
                    webview.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
                    break;
                default:
                    webview.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
                    break;
            }
        }
    }
}
