/*
 * A legend strip: a pager of legend pages, an empty-state label, and an info label that shows the
 * value and colour under the finger. initViews builds a LegendsBar presenter around a new model
 * and starts it. The view attaches to and detaches from that presenter along with the window, and
 * the presenter answers with showLegends or showEmptyLegendsBar. Touches on the pager pass through
 * onTouch, where a long press shows the info label, moves drag it and lifting the finger hides it.
 */
package com.bradanor.velocityweather.UI.LegendsBar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.UI.LegendsBar.View.LegendEntryInfoView;
import com.bradanor.velocityweather.Utilities.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LegendsBarView extends LinearLayout implements LegendsBarContract.View, View.OnTouchListener {
    @NonNull
    private List<String> legendCodes = new ArrayList<>();
    private LegendsViewPager pager;
    private LegendsPagerAdapter adapter;
    private LegendsBar legendsBar;
    private GestureDetectorCompat gestureDetector;
    private LegendEntryInfoView infoView;

    private TextView emptyView;

    public LegendsBarView(Context context) {
        super(context);
        initViews();
    }

    public LegendsBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LegendsBar getLegendsBar() {
        return legendsBar;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        legendsBar.attachView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        legendsBar.detachView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // when 'long pressed' the info window follows the finger
        if (infoView.getVisibility() == View.VISIBLE && event.getAction() == MotionEvent.ACTION_MOVE) {
            positionInfo((int) event.getRawX());
            return true;
        }

        // when the info window comes up and the finger/mouse button raises, the window closes
        if (infoView.getVisibility() == View.VISIBLE && event.getAction() == MotionEvent.ACTION_UP) {
            // The label is hidden, but the event still falls through to the gesture detector.
            infoView.setVisibility(View.GONE);
        }

        // A false result lets the pager handle the event itself, so normal swiping keeps working.
        return gestureDetector.onTouchEvent(event);
    }

    public void setTrioLegendCodes(@Nullable List<String> legendCodes) {
        // Non-empty input is stored as the caller's own list, not a copy. It reaches the adapter
        // only on the next showLegends call.
        this.legendCodes = !CollectionUtils.notEmpty(legendCodes) ? new ArrayList<>() : legendCodes;
    }

    // region LegendsBarContract.View implementation
    @Override
    public void showEmptyLegendsBar() {
        // Clears the pages before the pager is hidden, so no stale legend remains when legends
        // come back.
        adapter.clearLegends();
        adapter.notifyDataSetChanged();

        emptyView.setVisibility(View.VISIBLE);
        pager.setVisibility(View.GONE);
    }

    @Override
    public void showLegends(@NonNull Set<LegendItem> legendItems) {
        // Pairs the items with whatever codes were set most recently.
        adapter.setLegends(legendItems, legendCodes);
        adapter.notifyDataSetChanged();

        emptyView.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
    }
    // endregion

    // region Private
    private void initViews() {
        // build the view
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_legends_bar, this, true);

        adapter = new LegendsPagerAdapter();
        pager = findViewById(R.id.view_legends_bar_pager);
        pager.setAdapter(adapter);
        pager.setOnTouchListener(this);
        pager.setVisibility(GONE);

        infoView = findViewById(R.id.view_legends_bar_info);
        infoView.setVisibility(GONE);

        emptyView = findViewById(R.id.textview_empty);
        emptyView.setVisibility(View.VISIBLE);

        gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());

        LegendsBarModel model = new LegendsBarModel();
        legendsBar = new LegendsBar(model);
        // The presenter is started here, before attachView runs in onAttachedToWindow.
        legendsBar.start();
    }

    private void positionInfo(int x) {
        // x is the raw screen coordinate from the touch. The same value is then used as the
        // label's centre within this view.
        Legend.LegendEntry entry = pager.getColor(x);
        // With no entry under the finger, the label keeps its previous text and position.
        if (entry == null)
            return;

        infoView.setParams(entry.value, entry.color);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoView.getLayoutParams();

        // A 7 dp edge margin, for example 21 px at density 3.
        int margin = (int) (Resources.getSystem().getDisplayMetrics().density * 7.0);

        // default to centering the info at x...
        int leftX = (int) ((float) x - infoView.getWidth() * 0.5);

        // but if not possible to center the info at x, keep it a margin away from the left or right edge
        if ((float) x - infoView.getWidth() * 0.5 - margin < 0)
            leftX = margin;
        else if (!((float) x + infoView.getWidth() * 0.5 < getWidth() - margin))
            leftX = getWidth() - infoView.getWidth() - margin;

        // With view width 1080, label 200 and margin 21, x=50 clamps to 21, and x=1000 gives 1100,
        // not under 1059, so it clamps to 859.
        params.leftMargin = leftX;
        infoView.setLayoutParams(params);
    }
    // endregion

    // region GestureListener
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // Positioned before being made visible so the label first appears at the finger.
            positionInfo((int) e.getRawX());
            infoView.setVisibility(View.VISIBLE);
        }
    }
    // endregion
}
