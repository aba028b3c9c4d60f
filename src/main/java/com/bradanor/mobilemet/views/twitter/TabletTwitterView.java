/*
 * Sets intercept in its constructor, before PageClient reads it, so links the page follows go to
 * the browser.
 */
package com.bradanor.mobilemet.views.twitter;

import com.bradanor.mobilemet.views.web.WebPageView;

/**
 * The twitter page: the timeline at its config page's address. The timeline stays on the page;
 * the links of its posts open in the browser.
 */
public class TabletTwitterView extends WebPageView {
    public TabletTwitterView() {
        intercept = true;
    }
}
