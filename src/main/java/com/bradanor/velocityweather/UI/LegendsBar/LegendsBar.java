/*
 * Presents the legends bar. The product codes are kept, and the model loads their legends once
 * start has been called. The loaded set replaces the old one and is pushed to the view if one is
 * attached; an attached view is shown the current set at once. Before start, setProducts only
 * stores the codes.
 */
package com.bradanor.velocityweather.UI.LegendsBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The legends bar's presenter: it loads the legends of the products on the map and shows them,
 * or the empty bar, on the view attached.
 */
public class LegendsBar {
    @NonNull
    private final LegendsBarModel model;

    @Nullable
    private LegendsBarContract.View view;

    /**
     * A copy of the codes last given, in display order.
     */
    @NonNull
    private List<String> products = new ArrayList<>();

    /**
     * The last set the model returned. It is empty until the first load ends.
     */
    @NonNull
    private Set<LegendItem> legends = new LinkedHashSet<>();

    /**
     * Set by start and never cleared, so every later setProducts reloads.
     */
    private boolean started;

    public LegendsBar(@NonNull LegendsBarModel model) {
        this.model = Preconditions.checkNotNull(model, "model cannot be null");
    }

    public void attachView(@NonNull LegendsBarContract.View view) {
        this.view = view;
        // Shows the cached legends at once, which is the empty bar if nothing has loaded yet.
        showLegends();
    }

    public void detachView() {
        view = null;
    }

    /**
     * Loads the legends of the products set so far; from now on each setProducts loads again.
     */
    public void start() {
        started = true;
        load();
    }

    /**
     * The codes of the products on the map, in the order their legends are shown.
     */
    public void setProducts(@NonNull List<String> codes) {
        // Copied so later changes to the caller's list do not touch it.
        products = new ArrayList<>(codes);
        if (started) {
            load();
        }
    }

    private void load() {
        // The model cancels any load still in flight before it starts this one.
        model.loadLegends(products, loaded -> {
            legends = loaded;
            showLegends();
        });
    }

    private void showLegends() {
        // Without a view the result is still kept, and attachView shows it later.
        if (view == null) {
            return;
        }
        if (legends.isEmpty()) {
            view.showEmptyLegendsBar();
        } else {
            view.showLegends(legends);
        }
    }
}
