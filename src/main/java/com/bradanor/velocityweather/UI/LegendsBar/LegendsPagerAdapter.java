/*
 * Backs the legends pager with one page per legend. The list is rebuilt from a set and a priority
 * list of codes. Each page is made new when the pager asks for it and is told its index and the
 * page count for its dots.
 */
package com.bradanor.velocityweather.UI.LegendsBar;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bradanor.velocityweather.UI.LegendsBar.View.LegendSinglePageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One LegendSinglePageView per legend, with the page dots of its place among them.
 */
public class LegendsPagerAdapter extends PagerAdapter {
    /**
     * The page order, rebuilt in full by setLegends.
     */
    private final List<LegendItem> legends = new ArrayList<>();

    /**
     * Like setLegends, this does not notify the pager; the pager sees the change only after
     * notifyDataSetChanged.
     */
    public void clearLegends() {
        legends.clear();
    }

    /**
     * The legends whose codes are in trioCodes come first, in that order, then the others in the
     * set's order.
     */
    public void setLegends(@NonNull Set<LegendItem> legendItems, @NonNull List<String> trioCodes) {
        legends.clear();
        // Codes in trioCodes come first. For example, the set {X, A, B} with trioCodes [B, A]
        // gives B, A, X.
        for (String code : trioCodes) {
            for (LegendItem item : legendItems) {
                if (item.code.equals(code)) {
                    legends.add(item);
                }
            }
        }
        for (LegendItem item : legendItems) {
            // The set has one item per code, so an item is never added in both loops.
            if (!trioCodes.contains(item.code)) {
                legends.add(item);
            }
        }
    }

    @Override
    public int getCount() {
        return legends.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LegendItem item = legends.get(position);
        // A new page on every call, made with the container's context.
        LegendSinglePageView page = new LegendSinglePageView(container.getContext());
        page.showLegend(item.legend.name, item.legend);
        // Gives the page its index and the total count so it can draw its dots.
        page.showPageControl(position, legends.size());
        // The pager only shows a page once it is in the container.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the page made for this position, which is the object instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A page view is its own key object, so the two are compared by identity.
        return view == object;
    }

    /** Every page is made again when the legends change. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE makes the pager drop its current pages and build new ones on the
        // next change, so the dot counts stay current.
        return POSITION_NONE;
    }
}
