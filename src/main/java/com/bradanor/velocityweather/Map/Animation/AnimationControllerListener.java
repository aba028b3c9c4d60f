/*
 * Receives the controller's calls as it prepares, loads frames, plays and stops. Each call passes
 * the controller, so one listener can serve several.
 */
package com.bradanor.velocityweather.Map.Animation;

import java.util.Date;

/**
 * Hears the animation's state, progress and loading, on the main thread.
 */
public interface AnimationControllerListener {
    void onAnimationPrepare(AnimationController controller);

    void onAnimationLoadingStart(AnimationController controller);

    /**
     * loaded is the count done so far, out of total.
     */
    void onAnimationLoadingProgressChanged(AnimationController controller, int loaded, int total);

    void onAnimationLoadingFinish(AnimationController controller);

    void onAnimationStart(AnimationController controller);

    void onAnimationProgressChanged(AnimationController controller, Date time, int progress);

    void onAnimationStop(AnimationController controller);
}
