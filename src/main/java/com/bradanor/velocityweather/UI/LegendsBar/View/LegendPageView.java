/*
 * The base type of the legends bar's pages. Each page can say which entry is drawn at an x of its
 * own and what its index in the bar is.
 */
package com.bradanor.velocityweather.UI.LegendsBar.View;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;

/**
 * A page of the legends bar.
 */
public abstract class LegendPageView extends FrameLayout {
    /**
     * Only the code-only constructor is given, so subclasses are built in code.
     */
    public LegendPageView(Context context) {
        super(context);
    }

    /** The entry drawn at x, in this view's coordinates, or null. */
    @Nullable
    public abstract Legend.LegendEntry getLegendEntry(int x);

    /** This page's index in the bar. */
    public abstract int getPage();
}
