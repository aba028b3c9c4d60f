/*
 * Plays the stream whose URL comes in the "url" extra, through a PlayerManager whose player is
 * bound to this screen's PlayerView, with ads set up in the player layout. Lifecycle callbacks
 * pause, resume and stop the player, and the playback-end callback closes the activity.
 */
package com.bradanor.mobilemet.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bradanor.mobilemet.Controllers.PlayerManager;
import com.bradanor.mobilemet.utils.CallBacks;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.wsil.android.weather.R;

public class PlayerActivity extends BaseActivity implements CallBacks.playerCallBack {
    int contentType;
    String streamUrl="";
    Boolean autoPlay = false;
    PlayerManager playerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        retrieveExtras();
        // Autoplay is on only for streams inferred as HLS or as another type whose URL has no
        // ".mp4": "live.m3u8" plays at once, "clip.mp4" waits.
        if ((contentType == C.TYPE_HLS || contentType == C.TYPE_OTHER) && !streamUrl.contains(".mp4")) {
            autoPlay = true;
        }
        if(getIntent().hasExtra("PlayerActivity")){
            getIntent().getStringExtra("PlayerActivity");
        }

        PlayerView mPlayerView = findViewById(R.id.mPlayerView);
        playerManager = new PlayerManager(this);
        // The view shows the player that the manager owns rather than one made here.
        mPlayerView.setPlayer(playerManager.getPlayerView().getPlayer());
        //Set adlayout
        playerManager.setAdLayout((ViewGroup) findViewById(R.id.playerViewLayout));
        //setupAd
        playerManager.setupAd();
        playerManager.playStream(streamUrl,autoPlay);
        playerManager.setPlayerListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopped after the base teardown; pause and resume above keep playback in step with
        // visibility.
        playerManager.stopPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        playerManager.pausePlayer();
    }

    @Override
    public void onPlayingEnd() {
        playerManager.pausePlayer();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerManager.resumePlayer();
    }

    @Override
    public void onItemClickOnItem(Integer position) {

    }

    /**
     * Without extras, streamUrl stays empty and contentType keeps its default, so the stream above
     * starts without autoplay.
     */
    protected void retrieveExtras(){
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            streamUrl = bundle.getString("url");
            contentType = Util.inferContentType(Uri.parse(streamUrl));
        }
    }
}
