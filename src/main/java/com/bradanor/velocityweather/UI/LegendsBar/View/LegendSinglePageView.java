/*
 * A single legend page showing a title, a left-to-right gradient built from the first palette of a
 * Legend, and a row of page-indicator dots. showLegend copies that palette's entries and paints
 * the gradient. getLegendEntry maps an x offset to an entry by cutting the page width into equal
 * slots. showPageControl records the page index and builds the dots.
 */
package com.bradanor.velocityweather.UI.LegendsBar.View;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class LegendSinglePageView extends LegendPageView {
    private View paletteView;
    private TextView titleView;
    private LinearLayout pageControl;
    private int page;

    /**
     * Empty until showLegend fills it. While empty, getLegendEntry always returns null.
     */
    private List<Legend.LegendEntry> entries = new ArrayList<>();

    public LegendSinglePageView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_legend_page, this, true);

        paletteView = findViewById(R.id.view_palette_legendpage);
        titleView = findViewById(R.id.textview_title_legenpage);
        pageControl = findViewById(R.id.pagecontrol_legendpage);
    }

    private void applyPalette(Legend.LegendPalette palette) {
        // The palette colours are spread evenly across the palette view from left to right.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, palette.getColors());
        paletteView.setBackground(gradientDrawable);
    }

    // region LegendPageView methods
    @Nullable
    @Override
    public Legend.LegendEntry getLegendEntry(int x) {
        // Equal slots per entry: width 600 with 6 entries gives 100, so x=250 maps to index 2 and
        // x=600 to 6, which returns null. With no entries the division yields infinity or NaN, and
        // index ends up 0, which also returns null.
        float width = (float) getWidth() / (float) entries.size();

        // A page with entries that has not been laid out yet has width 0 and returns null.
        if (width <= 0)
            return null;

        int index = (int) ((float) x / width);
        if (index >= entries.size() || index < 0)
            return null;

        return entries.get(index);
    }

    @Override
    public int getPage() {
        return page;
    }

    public void showLegend(String title, @NonNull Legend legend) { // only shows first palette in list of palettes
        Preconditions.checkNotNull(legend, "legend cannot be null");

        // An empty palette list leaves the previous entries, title and gradient untouched.
        if (CollectionUtils.isEmpty(legend.palettes))
            return;

        // The local list shadows the field. Its entries are copied, so later changes to the
        // legend's list do not reach this page.
        List<Legend.LegendEntry> entries = legend.palettes.get(0).items;
        this.entries.clear();
        this.entries.addAll(entries);

        titleView.setText(title);

        applyPalette(legend.palettes.get(0));
    }

    public void showPageControl(int pageIndex, int pageCount) {
        page = pageIndex;

        // Dots are 6 dp wide with half that as a right margin, for example 12 px and 6 px at
        // density 2.
        int viewDiam = (int) (6 * Resources.getSystem().getDisplayMetrics().density);
        int pageMargin = viewDiam / 2;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewDiam, viewDiam);
        params.setMargins(0, 0, pageMargin, 0);
        params.gravity = Gravity.CENTER_VERTICAL;

        // The page index is still recorded, but a single page gets no dots.
        if (pageCount <= 1)
            return;

        // One dot per page, with the one at pageIndex using the "on" drawable. All dots share a
        // single params object.
        for (int i = 0; i < pageCount; i++) {
            if (i != pageIndex) {
                View view = new View(getContext());
                view.setLayoutParams(params);
                view.setBackgroundResource(R.drawable.wm_legend_pagecontrol_off);

                pageControl.addView(view);

            } else {
                View view = new View(getContext());
                view.setLayoutParams(params);
                view.setBackgroundResource(R.drawable.wm_legend_pagecontrol_on);

                pageControl.addView(view);
            }
        }
    }
    // endregion
}
