/*
 * Stand-in for the device's music player service: an IPlaybackService that holds the tracks it is
 * given, plays, pauses and skips through them, and sends the player's broadcasts
 * (com.amazon.mp3.metachanged, com.amazon.mp3.playstatechanged) as its state or track changes.
 */
package com.amazon.mp3.playback.service;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class StandInPlayer extends IPlaybackService.Stub {
    public static final int STOPPED = 0;
    public static final int PAUSED = 1;
    public static final int PLAYING = 3;

    private final Context mContext;
    private final List<String[]> mTracks = new ArrayList<String[]>();
    private int mCurrent;
    private int mState = STOPPED;

    public StandInPlayer(Context context) {
        mContext = context;
    }

    public void addTrack(String track, String artist, String album) {
        mTracks.add(new String[] { track, artist, album });
    }

    public boolean isPlaying() {
        return mState == PLAYING;
    }

    public int getTrackCount() {
        return mTracks.size();
    }

    public String getTrackName() {
        return mTracks.isEmpty() ? null : mTracks.get(mCurrent)[0];
    }

    public String getArtistName() {
        return mTracks.isEmpty() ? null : mTracks.get(mCurrent)[1];
    }

    public String getAlbumName() {
        return mTracks.isEmpty() ? null : mTracks.get(mCurrent)[2];
    }

    public void playOrPause() {
        if (mTracks.isEmpty()) return;
        Intent intent = new Intent("com.amazon.mp3.playstatechanged");
        intent.putExtra("com.amazon.mp3.previous_playstate", mState);
        mState = (mState == PLAYING) ? PAUSED : PLAYING;
        intent.putExtra("com.amazon.mp3.playstate", mState);
        mContext.sendBroadcast(intent);
    }

    public void next() {
        skip(1);
    }

    public void prev() {
        skip(-1);
    }

    private void skip(int step) {
        if (mTracks.isEmpty()) return;
        mCurrent = (mCurrent + step + mTracks.size()) % mTracks.size();
        Intent intent = new Intent("com.amazon.mp3.metachanged");
        intent.putExtra("com.amazon.mp3.track", getTrackName());
        intent.putExtra("com.amazon.mp3.artist", getArtistName());
        intent.putExtra("com.amazon.mp3.album", getAlbumName());
        mContext.sendBroadcast(intent);
    }
}
