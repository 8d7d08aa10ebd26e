/*
 * Prepares server HTML for a WebView. wrapHtml builds a full page around the fragment, and a null
 * fragment gives an empty body. configureWebView sets utf-8 text and a narrow-column layout to
 * match it.
 */
package com.elmevan.exsd.common.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Shows an HTML fragment from the server in a WebView.
 */
public class HtmlUtil {

    /**
     * Wraps the fragment in a page that declares utf-8 and fits images to the screen width.
     */
    public static String wrapHtml(String content) {
        return "<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>img{max-width:100%;height:auto;}</style></head><body>"
                + (content == null ? "" : content) + "</body></html>";
    }

    public static void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Only the vertical bar is hidden; scrolling still works.
        webView.setVerticalScrollBarEnabled(false);
    }
}
