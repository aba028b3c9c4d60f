/*
 * Lays out the legend pages and finds which legend entry lies under a screen x on the page shown.
 */
package com.bradanor.velocityweather.UI.LegendsBar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.UI.LegendsBar.View.LegendPageView;

/**
 * The legends bar's pages, one legend each.
 */
public class LegendsViewPager extends ViewPager {
    public LegendsViewPager(Context context) {
        super(context);
    }

    public LegendsViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The legend entry under the screen x on the page shown, or null.
     */
    @Nullable
    public Legend.LegendEntry getColor(int rawX) {
        // Only the pages the pager has kept as children are searched.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Pages are matched by the index they report, because the pager's child order need not
            // follow the page order.
            if (child instanceof LegendPageView && ((LegendPageView) child).getPage() == getCurrentItem()) {
                int[] location = new int[2];
                // Turns the screen x into the page's own x. For example, a page starting at screen
                // x 40 with rawX 100 is asked about x 60.
                child.getLocationOnScreen(location);
                return ((LegendPageView) child).getLegendEntry(rawX - location[0]);
            }
        }
        // Also returned when the page shown is not a LegendPageView.
        return null;
    }
}
