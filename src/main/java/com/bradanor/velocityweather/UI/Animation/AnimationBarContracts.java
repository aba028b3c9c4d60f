/*
 * Pairs the animation bar's view and presenter. The presenter receives the user's actions through
 * IAnimationBarPresenter and pushes the date, progress and state back through IAnimationBarView.
 */
package com.bradanor.velocityweather.UI.Animation;

import java.util.Date;

/**
 * What the animation bar's view and its presenter say to each other.
 */
public interface AnimationBarContracts {
    /**
     * Implemented by the bar widget and driven only by the presenter.
     */
    interface IAnimationBarView {
        /** The time of the frame on the map; null clears it. */
        void showDate(Date date);

        /** Where the animation is, 0..100. */
        void showProgress(int percent);

        /**
         * Called again with the full state whenever it may have changed, not only on a change.
         */
        void showState(AnimationBar.AnimationBarState state);
    }

    /**
     * Gets the bar's user actions and view lifecycle from the widget.
     */
    interface IAnimationBarPresenter {
        void onPlayButtonClick();

        void onPauseButtonClick();

        /** The user moved the seek bar to progress, 0..100. */
        void onProgressChanged(int progress);

        /** The user started moving the seek bar. */
        void onStartProgressChanged();

        /** Back to the newest frame: the animation stops. */
        void onNowButtonClick();

        /**
         * The presenter pushes its current state, date and progress to the view at once.
         */
        void onViewAttached(IAnimationBarView view);

        /**
         * No pushes reach the view after this.
         */
        void onViewDetached();
    }
}
