package com.bradanor.mobilemet.Controllers;

import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.fragments.AdViewFragment;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.utils.CallBacks;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * Plays one stream in an ExoPlayer for an activity: HLS or, for any other type, a progressive
 * stream. The host hears the end of playback through its player listener.
 */
public class PlayerManager {
    private final AppCompatActivity activity;
    private final SimpleExoPlayer player;
    private final PlayerView playerView;
    private ViewGroup adLayout;
    private CallBacks.playerCallBack playerListener;
    /** Whether resumePlayer starts playback: the state pausePlayer found, or playStream's autoPlay. */
    private boolean playOnResume;

    public PlayerManager(AppCompatActivity activity) {
        this.activity = activity;
        player = new SimpleExoPlayer.Builder(activity).build();
        playerView = new PlayerView(activity);
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED && playerListener != null) {
                    playerListener.onPlayingEnd();
                }
            }
        });
    }

    /**
     * The manager's own view of the player; its getPlayer() is the player this manager drives.
     */
    public PlayerView getPlayerView() {
        return playerView;
    }

    /**
     * The layout that setupAd puts the ad into. It needs an id.
     */
    public void setAdLayout(ViewGroup adLayout) {
        this.adLayout = adLayout;
    }

    /**
     * Adds the media page's first ad, as the ad placeholder, at the end of the ad layout. Nothing is
     * added without an ad layout or when the media page has no ad.
     */
    public void setupAd() {
        PageModel page = SybeMexApplication.getInstance().config.getPageByType(TabController.TabType.STD_MEDIA);

        if (adLayout == null || page == null || page.ad_list.isEmpty()) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("unit", page.ad_list.get(0).getAdNetworkKey());
        AdViewFragment ad = new AdViewFragment();
        ad.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(adLayout.getId(), ad).commit();
    }

    /**
     * Loads the stream at url, by the type its URL implies, and starts it when autoPlay is true.
     */
    public void playStream(String url, Boolean autoPlay) {
        Uri uri = Uri.parse(url);
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(activity);
        MediaSource source;

        if (Util.inferContentType(uri) == C.TYPE_HLS) {
            source = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        } else {
            source = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        }

        playOnResume = autoPlay;
        player.setMediaSource(source);
        player.prepare();
        player.setPlayWhenReady(autoPlay);
    }

    /**
     * Called with onPlayingEnd when playback reaches the end of the stream.
     */
    public void setPlayerListener(CallBacks.playerCallBack listener) {
        this.playerListener = listener;
    }

    /**
     * Stops playback and releases the player; the manager can't play after this.
     */
    public void stopPlayer() {
        player.stop();
        player.release();
    }

    public void pausePlayer() {
        playOnResume = player.getPlayWhenReady();
        player.setPlayWhenReady(false);
    }

    /**
     * Goes on playing if playback was on when pausePlayer was called (or, before any pause, if
     * playStream was asked to start it).
     */
    public void resumePlayer() {
        player.setPlayWhenReady(playOnResume);
    }
}
