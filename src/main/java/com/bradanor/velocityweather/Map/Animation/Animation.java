/*
 * Describes one piece of animated map content, in the order the controller drives it: prepare,
 * report the frame times, start making frames, then check for and show a frame at each time until
 * cancelled.
 */
package com.bradanor.velocityweather.Map.Animation;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * Something the AnimationController steps through time: it reports its frame times, readies its
 * frames, and shows the one for a time.
 */
public interface Animation {
    /** Readies the animation before its frame times are asked for. */
    void prepareAnimation();

    /** Reports the times of its frames to the callback, once, from any thread. */
    void loadFrames(@NonNull FrameLoadCallback callback);

    /** Starts making the frames for the times reported. */
    void startAnimation();

    /** True when a frame for the time is ready to show. */
    boolean isFrameExist(@NonNull Date time);

    /**
     * Shows the frame for the time; isFrameExist tells whether one is ready for it.
     */
    void showFrame(@NonNull Date time);

    /** Stops and shows the current time again. */
    void cancelAnimation();

    /** Minutes between its frames. */
    float getTimestep();
}
