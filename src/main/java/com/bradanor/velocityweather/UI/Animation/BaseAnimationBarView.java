/*
 * An abstract animation control bar with a play/pause button, a seek bar, a "now" button and a
 * time label that rides above the seek bar thumb. Each constructor inflates the layout and wires
 * the listeners, and user input goes to the presenter that the subclass returns from
 * getPresenter(). The presenter drives the display back through showDate, showProgress and
 * showState. It receives this view when the bar is attached to a window and is told when it is
 * detached. The play button's selected flag stands for "playing" and is set only in showState.
 */
package com.bradanor.velocityweather.UI.Animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BaseAnimationBarView extends LinearLayout implements AnimationBarContracts.IAnimationBarView {
    // region Private Fields
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm aa", Locale.US);

    private ImageButton stateButton;
    private SeekBar progressBar;
    private Button nowButton;
    private TextView infoView;
    // endregion

    // region Constructors
    public BaseAnimationBarView(Context context) {
        super(context);
        initViews();
    }

    public BaseAnimationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BaseAnimationBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    // endregion

    // region Life cycle
    private void initViews() {
        // build the view
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.vw_animation_bar, this, true);

        // get view references
        stateButton = findViewById(R.id.vw_animationbar_state_button);
        progressBar = findViewById(R.id.vw_animationbar_progress_seekbar);
        // The seek bar and label start hidden and only appear once showState receives PLAYING or
        // PAUSED.
        progressBar.setVisibility(View.INVISIBLE);
        nowButton = findViewById(R.id.vw_animationbar_now_button);
        infoView = findViewById(R.id.vw_animationbar_info);
        infoView.setVisibility(View.INVISIBLE);

        // setup listeners
        stateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means playing. The click never changes the selection itself, so the
                // button's look only changes when the presenter calls showState.
                if (!stateButton.isSelected()) //not isPlaying
                    getPresenter().onPlayButtonClick();
                else
                    getPresenter().onPauseButtonClick();
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Calls from showProgress also land here with fromUser false. The filter keeps the
                // presenter's own updates from echoing back, while the label is repositioned in
                // both cases.
                if (fromUser)
                    getPresenter().onProgressChanged(progress);

                updateInfoPosition(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Lets the presenter react before the user's first drag value arrives. The
                // matching stop callback does nothing.
                getPresenter().onStartProgressChanged();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // These 20 px pads are the constants that updateInfoPosition uses for its 20 and 40.
        progressBar.setPadding(20, 0, 20, 0);

        nowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().onNowButtonClick();
            }
        });
    }
    // endregion

    // region View override methods
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // getPresenter() must already return a presenter by the time the view is attached, because
        // it is handed this view here.
        getPresenter().onViewAttached(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getPresenter().onViewDetached();
    }
    // endregion

    // region IAnimationBarView implementation
    @Override
    public void showDate(Date date) {
        if (date != null)
            infoView.setText(dateFormat.format(date));
        else
            infoView.setText("");
    }

    @Override
    public void showProgress(int percent) {
        // Positions the label directly as well, because SeekBar only fires onProgressChanged when
        // the value actually changes.
        progressBar.setProgress(percent);
        updateInfoPosition(percent);
    }

    @Override
    public void showState(AnimationBar.AnimationBarState state) {
        // Any state other than PLAYING or PAUSED, null included, goes to the last branch and hides
        // the controls.
        if (state == AnimationBar.AnimationBarState.PLAYING) {
            // show controls
            infoView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            stateButton.setSelected(true);


        } else if (state == AnimationBar.AnimationBarState.PAUSED) {
            infoView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            stateButton.setSelected(false);

        } else {
            // Hide controls.
            infoView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);

            stateButton.setSelected(false);

        }
    }
    // endregion

    // region Private
    // keeps the date label above the seek bar thumb
    private void updateInfoPosition(int percent) {
        // The cast requires the label's parent to be a RelativeLayout, or a ClassCastException
        // follows.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoView.getLayoutParams();

        // The seek bar has 20 px padding on each side (set in initViews), so 40 is its full
        // horizontal padding. With a 1040 px bar, width is 1000, and 50 percent gives left 500.
        // Change these constants together with the padding.
        int width = progressBar.getWidth() - 40;
        // Integer arithmetic truncates. Before layout the width is 0, so width is -40 and 50
        // percent gives -20.
        int left = width * percent / 100;
        int thumbWidth = progressBar.getThumb().getBounds().width();

        // Centres the label over the thumb's centre. With bar left 10, label width 100, left 500
        // and thumb 30, this gives 10 + 20 - 50 + 500 + 15 = 495.
        double x = progressBar.getLeft() + 20 - 0.5 * infoView.getWidth() + left + (int) (thumbWidth * 0.5);

        params.leftMargin = (int) x;
        infoView.setLayoutParams(params);
    }
    // endregion

    // region Abstract method implementations
    @NonNull
    protected abstract AnimationBarContracts.IAnimationBarPresenter getPresenter();
    // endregion
}
