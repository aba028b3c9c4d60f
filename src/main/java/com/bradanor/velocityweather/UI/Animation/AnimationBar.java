/*
 * Presents the animation bar for an AnimationController built over a data source. Button and
 * seek-bar events from the view become controller calls. The controller's callbacks set a loading
 * flag and a cached frame time and progress, which are pushed to the view when one is attached.
 * The state shown is worked out from the loading flag together with the controller's own state, so
 * it can be replayed to a view attached later.
 */
package com.bradanor.velocityweather.UI.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Map.Animation.AnimationController;
import com.bradanor.velocityweather.Map.Animation.AnimationControllerDataSource;
import com.bradanor.velocityweather.Map.Animation.AnimationControllerListener;

import java.util.Date;

/**
 * The animation bar's presenter. It drives an AnimationController over the data source's
 * animations as the bar's buttons and seek bar ask, and shows the controller's state, frame time
 * and progress on the bar while one is attached.
 */
public class AnimationBar implements AnimationBarContracts.IAnimationBarPresenter, AnimationControllerListener {
    /**
     * What the view is told to show. It is derived, never stored.
     */
    public enum AnimationBarState {
        /** Not animating: the map shows the newest data. */
        STOPPED,
        /** The frames are being asked for and made. */
        LOADING,
        /**
         * The frames are being shown one after another.
         */
        PLAYING,
        /**
         * Stopped on one frame, which stays on the map.
         */
        PAUSED
    }

    private final AnimationController controller;

    /**
     * Null between onViewDetached and the next onViewAttached. Every push to the view checks for
     * this.
     */
    @Nullable
    private AnimationBarContracts.IAnimationBarView view;

    /** From the controller's prepare until its frames are loaded or it stops. */
    private boolean loading;

    /**
     * The last frame time the controller reported. It is null until a frame has been reported.
     */
    @Nullable
    private Date time;
    /**
     * The last progress reported, 0 until the first frame.
     */
    private int progress;

    /**
     * Animates the animations that the data source, such as a WeatherMap, hands over.
     */
    public AnimationBar(@NonNull AnimationControllerDataSource dataSource) {
        // The controller calls back into this presenter through the AnimationControllerListener
        // methods.
        controller = new AnimationController(dataSource, this);
    }

    // region IAnimationBarPresenter implementation
    @Override
    public void onPlayButtonClick() {
        // The bar shows no new state here; it waits for the controller's prepare, loading and
        // start callbacks.
        controller.startAnimation();
    }

    @Override
    public void onPauseButtonClick() {
        // The controller tells no listener about a pause.
        controller.pauseAnimation();
        showState();
    }

    @Override
    public void onProgressChanged(int progress) {
        // Pauses, then shows the frame at progress and reports its time.
        controller.setAnimationProgress(progress);
        showState();
    }

    @Override
    public void onStartProgressChanged() {
        // Pauses as the drag begins, so playback does not move the seek bar while the user holds
        // it.
        controller.pauseAnimation();
        showState();
    }

    @Override
    public void onNowButtonClick() {
        // The bar changes state when the controller calls onAnimationStop.
        controller.stopAnimation();
    }

    @Override
    public void onViewAttached(AnimationBarContracts.IAnimationBarView view) {
        this.view = view;
        // Replays the cached state, time and progress, so a view attached in the middle of an
        // animation shows it at once.
        view.showState(getState());
        view.showDate(time);
        view.showProgress(progress);
    }

    @Override
    public void onViewDetached() {
        view = null;
    }
    // endregion

    // region AnimationControllerListener implementation
    @Override
    public void onAnimationPrepare(AnimationController controller) {
        loading = true;
        showState();
    }

    @Override
    public void onAnimationLoadingStart(AnimationController controller) {
        loading = true;
        showState();
    }

    /**
     * The counts are not shown; the bar only shows LOADING.
     */
    @Override
    public void onAnimationLoadingProgressChanged(AnimationController controller, int loaded, int total) {
    }

    @Override
    public void onAnimationLoadingFinish(AnimationController controller) {
        // After this, getState falls back to the controller's own state.
        loading = false;
        showState();
    }

    @Override
    public void onAnimationStart(AnimationController controller) {
        showState();
    }

    @Override
    public void onAnimationProgressChanged(AnimationController controller, Date time, int progress) {
        // Cached even when no view is attached, so onViewAttached can show it later.
        this.time = time;
        this.progress = progress;
        if (view != null) {
            view.showDate(time);
            view.showProgress(progress);
        }
    }

    @Override
    public void onAnimationStop(AnimationController controller) {
        // Clears loading too, so a stop during loading does not leave the bar on LOADING.
        loading = false;
        showState();
    }
    // endregion

    // region Private
    @NonNull
    private AnimationBarState getState() {
        // Loading wins over whatever state the controller reports.
        if (loading) {
            return AnimationBarState.LOADING;
        }
        switch (controller.getAnimationState()) {
            case AnimationController.PLAYING:
                return AnimationBarState.PLAYING;
            case AnimationController.PAUSED:
                return AnimationBarState.PAUSED;
            // A controller that is still preparing is shown as loading as well, even before
            // onAnimationPrepare has set the flag.
            case AnimationController.PREPARE:
                return AnimationBarState.LOADING;
            // Any other controller state shows as STOPPED.
            default:
                return AnimationBarState.STOPPED;
        }
    }

    private void showState() {
        if (view != null) {
            view.showState(getState());
        }
    }
    // endregion
}
