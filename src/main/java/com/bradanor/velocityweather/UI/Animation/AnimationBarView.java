/*
 * A concrete animation bar widget that takes its presenter from the constructor instead of making
 * one.
 */
package com.bradanor.velocityweather.UI.Animation;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Utilities.Preconditions;

/**
 * The animation bar, run by the AnimationBar it is given.
 */
public class AnimationBarView extends BaseAnimationBarView {
    @NonNull
    private final AnimationBar presenter;

    public AnimationBarView(@NonNull Context context, @NonNull AnimationBar presenter) {
        super(context);
        // Rejects null so that getPresenter can keep its @NonNull promise.
        this.presenter = Preconditions.checkNotNull(presenter, "presenter cannot be null");
    }

    @NonNull
    @Override
    protected AnimationBar getPresenter() {
        // The base class gets its presenter through this method.
        return presenter;
    }
}
