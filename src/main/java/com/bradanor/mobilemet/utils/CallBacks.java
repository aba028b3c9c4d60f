package com.bradanor.mobilemet.utils;

/**
 * Callbacks that the app's screens implement.
 */
public final class CallBacks {
    private CallBacks() {
    }

    /**
     * What the host of a player hears: the end of playback, and a tap on an item of its list.
     */
    public interface playerCallBack {
        void onPlayingEnd();

        void onItemClickOnItem(Integer position);
    }
}
