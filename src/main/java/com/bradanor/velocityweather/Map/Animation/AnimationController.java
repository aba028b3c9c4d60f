/*
 * Plays time-stamped map animations frame by frame through a small state machine of STOPPED,
 * PREPARE, PLAYING and PAUSED. Starting from STOPPED calls prepareFrames, which takes the
 * Animation list from the data source and runs PrepareFramesTask to collect frame dates. Those
 * dates become an evenly spaced timeline in rebuildTimeline and go to loadFrames, which runs
 * LoadFramesTask on a one-thread executor. Meanwhile frameRunnable, posted on the handler, shows
 * the current frame on every animation and advances progress. These paths share progress,
 * frameTimes, animations and the two task fields, and the listener is told of each stage.
 */
package com.bradanor.velocityweather.Map.Animation;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Size;

import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.bradanor.velocityweather.Utilities.Duration;
import com.bradanor.velocityweather.Utilities.Log;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unused")
public class AnimationController {

    public static final int PLAYING = 0;
    public static final int PAUSED = 1;
    public static final int STOPPED = 2;
    public static final int PREPARE = 3;

    public long animationStep = 100; // ms
    public long dwellPeriod = 1000; // ms
    /**
     * Sorted, evenly spaced frame dates that progress maps into; emptied on stop and replaced when
     * preparation finishes.
     */
    List<Date> frameTimes = new ArrayList<>();

    /**
     * Playback position as a percentage, from 0 to 100, of the way through frameTimes.
     */
    private int progress = 0;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * controller.
     */
    private Handler handler = new Handler();
    private Runnable frameRunnable;

    /**
     * Has a single thread, so at most one LoadFramesTask runs at a time.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private LoadFramesTask loadTask;

    private int state = STOPPED;

    /**
     * Non-null while frame dates are still being gathered; frameRunnable and loadFrames both wait
     * until it is cleared.
     */
    private AsyncTask prepareTask;
    private List<Animation> animations = new ArrayList<>();
    private final AnimationControllerDataSource dataSource;
    private final AnimationControllerListener listener;

    public AnimationController(@NonNull AnimationControllerDataSource aDataSource, @NonNull AnimationControllerListener aListener) {
        dataSource = Preconditions.checkNotNull(aDataSource, "mDataSource cannot be null");
        listener = Preconditions.checkNotNull( aListener, "mListener cannot be null");

        frameRunnable = new Runnable() {
            @Override
            public void run() {
                // Until frames are ready, or while there is nothing to show, the runnable re-posts
                // itself with no delay and so polls for preparation to finish.
                if(!CollectionUtils.isEmpty( frameTimes ) && !CollectionUtils.isEmpty( animations ) && prepareTask == null) {
                    int index = currentFrameIndex();
                    Date time = frameTimes.get(index);
                    boolean isFrameExists = true;
                    // Every animation is shown the frame; if any of them lacks it, the index is
                    // not advanced, and the same time is tried again on the next tick.
                    for(Animation animation : animations) {
                        if(animation.isFrameExist(time)) {
                            animation.showFrame(time);
                        } else {
                            isFrameExists = false;
                        }
                    }

                    if(isFrameExists) {
                        index ++;
                        listener.onAnimationProgressChanged(AnimationController.this, time, progress);
                    }

                    // Past the last frame the loop wraps: progress resets to 0, and the wait is
                    // dwellPeriod instead of animationStep.
                    if (index > frameTimes.size() - 1) {
                        progress = 0;
                        handler.postDelayed(frameRunnable, dwellPeriod);
                    } else {
                        // Progress is the index's share of the last index; for example, index 3 of
                        // 11 frames gives round(300 / 10) = 30.
                        progress = Math.round((index * 100.0f / (frameTimes.size() - 1)));
                        handler.postDelayed(frameRunnable, animationStep);
                    }
                } else {
                    handler.post(frameRunnable);
                }
            }
        };
    }

    public int getAnimationState() {
        return state;
    }

    public void pauseAnimation() {
        Log.v( "pauseAnimation" );
        if (state == PLAYING) {
            setState( PAUSED );
        }
    }

    public void setAnimationProgress(@IntRange(from = 0, to = 100) int aProgress) {
        // Pausing first removes the pending frameRunnable, so it cannot overwrite the chosen
        // position.
        pauseAnimation();

        progress = aProgress;
        int index = currentFrameIndex();
        // With an empty frameTimes the computed index falls outside the list, so the lookup throws
        // and the error is only logged.
        try {
            Date time = frameTimes.get(index);
            showFrame(time);
            listener.onAnimationProgressChanged(this, time, progress);
        } catch (IndexOutOfBoundsException e) {
            Log.e(e.getMessage());
        }
    }

    public void startAnimation() {
        Log.v( "startAnimation" );
        // From STOPPED the controller passes through PREPARE, which starts loading and then plays;
        // from any other state it goes straight to playing.
        setState(state == STOPPED ? PREPARE : PLAYING);
    }

    public void stopAnimation() {
        Log.v( "stopAnimation" );
        if (state != STOPPED) {
            setState( STOPPED );
        }
    }

    private int currentFrameIndex() {
        // Maps percent progress to the nearest index; for example, 50 with 11 frames gives
        // round(0.5 × 10) = 5.
        return Math.round(progress / 100.0f * (frameTimes.size() - 1));
    }

    /**
     * Rounds to the nearest multiple of step minutes, with halves rounding up: with step 5,
     * 12:07:30 lies exactly 150000 ms past 12:05 and so becomes 12:10.
     */
    Date roundToInterval(Date date, int step) {

        if (step == 0) {
            return date;
        }

        long rounding = 1000 * 60 * step;
        long remainder = date.getTime() % rounding;
        if (remainder >= rounding * .5d) {
            remainder = date.getTime() + (rounding - remainder);
        } else {
            remainder = date.getTime() - remainder;
        }
        return new Date(remainder);
    }

    private void setState(int aState) {

        // Entering the current state again does nothing, so repeated pause or stop calls send no
        // duplicate listener events.
        if(aState == state) {
            return;
        }

        Log.v("setAnimationState = " + aState);
        state = aState;
        switch (state) {
            case PLAYING: {
                handler.post(frameRunnable);
                listener.onAnimationStart(this);
            }
            break;
            case PAUSED: {
                handler.removeCallbacks(frameRunnable);
            }
            break;
            case STOPPED: {
                handler.removeCallbacks(frameRunnable);
                progress = 0;
                frameTimes.clear();
                for (Animation animation : animations) {
                    animation.cancelAnimation();
                }
                listener.onAnimationProgressChanged(this, new Date(), 0);
                listener.onAnimationStop(AnimationController.this);
            }
            break;
            // PREPARE is only passed through: preparation starts, the state then switches straight
            // to PLAYING, and frameRunnable waits for prepareTask to clear.
            case PREPARE: {
                listener.onAnimationPrepare(this);
                prepareFrames();
                setState(PLAYING);
            }
            break;
        }
    }

    private void prepareFrames() {
        Log.v( "prepareFrames" );
        frameTimes.clear();
        // A preparation still in progress is cancelled before a new one starts.
        if (prepareTask != null) {
            prepareTask.cancel(true);
        }
        animations = dataSource.getAnimations( this );
        for (Animation a : animations) {
            a.prepareAnimation();
        }

        prepareTask = new PrepareFramesTask().executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    private void showFrame(Date date) {
        for (Animation a : animations) {
            a.showFrame(date);
        }
    }

    private void loadFrames(List<Date> aFrames) {
        // Frames are loaded only after preparation has finished and produced at least one date.
        if (prepareTask != null || aFrames == null || aFrames.isEmpty()) {
            return;
        }

        Log.v( "loadFrames" );

        // Queued loads are dropped and the running one is cancelled, so only the newest timeline
        // is loaded.
        executor.getQueue().clear();
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        listener.onAnimationLoadingStart(this);
        for (Animation animation : animations) {
            animation.startAnimation();
        }

        loadTask = new LoadFramesTask();
        loadTask.executeOnExecutor( executor );
    }

    /**
     * Sorts dates in place, then builds a grid every step minutes from the rounded earliest date
     * to the floored latest date. For example, 12:02 and 12:13 with step 5 give 12:00, 12:05 and
     * 12:10. The newest date is added as a final frame when Duration.between reports more than
     * 60000 ms between it and the floored end. With step 0 the sorted input list itself is
     * returned.
     */
    List<Date> rebuildTimeline(@NonNull @Size(min = 1) List<Date> dates, float step) {
        Preconditions.checkNotNullOrEmpty(dates, "timeInstances cannot be empty" );
        Collections.sort(dates, (t0, t1) -> t0.compareTo(t1));

        if (step == 0) {
            return dates;
        }

        Date earliestDate = dates.get(0);
        Date latestDate = dates.get(dates.size() - 1);
        int intStep = (int)step;

        earliestDate = roundToInterval(earliestDate, intStep);
        latestDate = floorToInterval(latestDate, intStep);
        ArrayList<Date> timeline = new ArrayList<>();

        long diff = Duration.between(dates.get(dates.size() - 1), latestDate);
        if (diff > 60000) {
            timeline.add(dates.get(dates.size() - 1));
        }

        // Walks back from the floored latest date until it passes the earliest one; the list is
        // then reversed into ascending order.
        for (int i = 0; ; i++) {
            Date t = new Date(latestDate.getTime() - (long) (i * step * 60.0f * 1000.0f));
            if (t.compareTo(earliestDate) < 0) {
                break;
            }
            timeline.add(t);
        }

        Collections.reverse(timeline);
        Log.v( "rebuildTimeline - " + timeline.toString() );
        return timeline;
    }

    /**
     * Drops the remainder below a step-minute boundary, so with step 5, 12:07:30 becomes 12:05.
     */
    Date floorToInterval(Date date, int step) {

        if (step == 0) {
            return date;
        }

        long rounding = 1000 * 60 * step;
        long remainder = date.getTime() % rounding;
        remainder = date.getTime() - remainder;
        return new Date(remainder);
    }

    private class PrepareFramesTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            // Each animation gets a callback holding the shared date list and a latch sized to the
            // number of animations, and this background thread blocks until the latch reaches
            // zero.
            final CountDownLatch latch = new CountDownLatch(animations.size());
            final List<Date> time = new ArrayList<>();
            for (Animation a : animations) {
                a.loadFrames( new FrameLoadCallback(time, latch) );
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return isCancelled() ? null : time;
        }

        @Override
        protected void onPostExecute(Object list) {
            super.onPostExecute( list );
            // Cleared here so that frameRunnable and loadFrames stop waiting on preparation.
            prepareTask = null;


            if (state != STOPPED && CollectionUtils.notEmpty((List<Date>) list)) {
                // The timeline step is the largest timestep among animations that are not
                // DependedAnimation, with 1 as the minimum.
                float maxTimeStep = 1;
                for (Animation a : animations) {
                    if (!(a instanceof  DependedAnimation) && a.getTimestep() > maxTimeStep) {
                        maxTimeStep = a.getTimestep();
                    }
                }
                frameTimes = rebuildTimeline((List<Date>)list, maxTimeStep);
                if (!frameTimes.isEmpty()) {
                    loadFrames(frameTimes);
                }
            } else {
                // If the animation was stopped in the meantime, or no dates were collected, the
                // animation ends.
                stopAnimation();
            }
        }
    }

    class LoadFramesTask extends AsyncTask {

        AtomicInteger loadedCount = new AtomicInteger( 0 );
        AtomicInteger failedCount = new AtomicInteger( 0 );

        @Override
        protected Object doInBackground(Object[] objects) {
            // A single-count latch: this background thread blocks until it is counted down once,
            // while the per-animation loads are posted to the main looper.
            final CountDownLatch latch = new CountDownLatch( 1 );
            for (Animation a : animations) {

                // An anonymous Handler on the main looper whose initializer posts a
                // LoadAnimationRunnable for this task and animation.
                new Handler( Looper.getMainLooper() ) {
                    {
                        post( new LoadAnimationRunnable( LoadFramesTask.this, a, latch ) );
                    }
                };

            }
            try {
                latch.await();
            } catch (InterruptedException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute( o );
            loadTask = null;
            listener.onAnimationLoadingFinish(AnimationController.this);
            // While paused, nothing else redraws the view, so the current frame is shown once
            // loading ends.
            if (state == PAUSED) {
                showFrame(frameTimes.get(currentFrameIndex()));
            }
        }

        @Override
        protected void onProgressUpdate(Object[] objects) {
            // Progress arrives as two Integers, which are passed to the listener in order.
            Integer buff[] = (Integer[])objects;
            super.onProgressUpdate(buff);
            listener.onAnimationLoadingProgressChanged(AnimationController.this, buff[0], buff[1]);
        }
    }
}
