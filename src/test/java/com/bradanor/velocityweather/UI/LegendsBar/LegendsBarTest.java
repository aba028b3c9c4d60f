/*
 * Checks that LegendsBarView fetches legends from the data API for the products it is given. It
 * shows one page for each product that has a legend and maps a screen x position to the legend
 * entry under it. setUp points SDKConfiguration at the local TestServer and sets the access key
 * before the view is built, so the view's requests go there. The test moves from empty, to one
 * product with a legend, back to empty.
 */
package com.bradanor.velocityweather.UI.LegendsBar;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.R;
import com.wsil.android.weather.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * The legends bar showing the legends of the products on the map, fetched from the data API.
 */
@RunWith(RobolectricTestRunner.class)
public class LegendsBarTest {
    private LegendsBarView bar;
    private LegendsViewPager pager;
    private TextView empty;

    @Before
    public void setUp() {
        // The host has to be set before any request is made; TestServer.start supplies it.
        SDKConfiguration.setHost(TestServer.start());
        SDKConfiguration.setSharedAccessKeyAndSecret("YOUR_ACCESS_KEY_04", "YOUR_ACCESS_KEY_SECRET_04");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bar = new LegendsBarView(activity);
        activity.setContentView(bar);
        pager = bar.findViewById(R.id.view_legends_bar_pager);
        empty = bar.findViewById(R.id.textview_empty);
    }

    @Test
    public void aProductsLegendIsShownAndReadUnderTheFinger() throws Exception {
        // With no products set, the empty text is what the bar shows.
        assertEquals(View.VISIBLE, empty.getVisibility());

        // A product without a legend is left out.
        bar.getLegendsBar().setProducts(List.of("radar", "no-such-product"));
        // Polls until the pager is visible and holds one page, since only one of the two products
        // should get one.
        idleUntil(Duration.ofMillis(20), () -> pager.getVisibility() == View.VISIBLE && pager.getChildCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        // An adapter count of 1 shows that the product without a legend got no page at all, not an
        // empty one.
        assertEquals(1, pager.getAdapter().getCount());

        View page = pager.getChildAt(0);
        TextView title = page.findViewById(R.id.textview_title_legenpage);
        assertEquals("Radar", title.getText().toString());

        // 15 entries, 5 to 75 dBZ, across the page: the fourth from the left is 20 dBZ.
        int[] location = new int[2];
        page.getLocationOnScreen(location);
        // Worked example: the page is split into 15 equal slots, and 3.5 slot widths from its left
        // edge is the middle of the fourth slot (index 3). Counting from 5 in steps of 5, that
        // slot is 5 + 3 × 5 = 20 dBZ. Aiming at the middle keeps integer rounding away from a slot
        // boundary.
        float entryWidth = page.getWidth() / 15f;
        Legend.LegendEntry entry = pager.getColor(location[0] + (int) (entryWidth * 3.5f));
        assertEquals("20 dBZ", entry.value);
        assertEquals(Color.parseColor("#00C853"), entry.color);
        // One slot width plus a pixel to the left of the page gives null: no entry lies outside
        // the page.
        assertNull(pager.getColor(location[0] - 1 - (int) entryWidth));

        // No products: the empty text again.
        bar.getLegendsBar().setProducts(Collections.emptyList());
        // An empty product list brings back the empty text and hides the pager.
        idleUntil(Duration.ofMillis(20), () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pager.getVisibility());
    }
}
