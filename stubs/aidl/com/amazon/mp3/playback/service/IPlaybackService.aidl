// Stand-in for the device music player's playback interface: only the calls that the popup makes.
package com.amazon.mp3.playback.service;

interface IPlaybackService {
    boolean isPlaying();
    int getTrackCount();
    String getTrackName();
    String getArtistName();
    String getAlbumName();
    void playOrPause();
    void next();
    void prev();
}
