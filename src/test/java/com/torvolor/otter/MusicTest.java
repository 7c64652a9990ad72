/*
 * Drives the popup's media controls against a bound player and the player's broadcasts. text and
 * playPauseImage read a label's text and the resource id the play/pause image was created from;
 * playerSends broadcasts a play state and idles so it is handled before the asserts.
 */
package com.torvolor.otter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class MusicTest extends PopupTestBase {

    String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    int playPauseImage() {
        return shadowOf(((ImageView) find(R.id.media_play_pause)).getDrawable()).getCreatedFromResId();
    }

    void playerSends(int state) {
        app.sendBroadcast(new Intent("com.amazon.mp3.playstatechanged")
                .putExtra("com.amazon.mp3.playstate", state));
        idle();
    }

    @Test
    public void controlsDrivePlayerAndRefreshTrack() {
        // Track labels read as title with the album in brackets, such as Two (Two Album).
        bindPlayer("One", "Two");
        open(Intent.ACTION_MAIN);
        assertTrue(shown(R.id.mediaplay_group));

        find(R.id.media_play_pause).performClick();
        idle();
        assertTrue(player.isPlaying());
        // Play shows the pause image, so the button shows the action the next click takes.
        assertEquals(R.drawable.pause, playPauseImage());

        find(R.id.media_next).performClick();
        idle();
        assertEquals("Two (Two Album)", text(R.id.media_track_album));
        assertEquals("Two Artist", text(R.id.media_artist));

        // Prev and the second play/pause click run before one idle: back to One, and paused with
        // the play image.
        find(R.id.media_prev).performClick();
        find(R.id.media_play_pause).performClick();
        idle();
        assertEquals("One (One Album)", text(R.id.media_track_album));
        assertEquals(R.drawable.play, playPauseImage());
    }

    @Test
    public void playerBroadcastsUpdateControls() {
        bindPlayer("One");
        open(Intent.ACTION_MAIN);

        // State 2 shows the buffering view and makes play/pause INVISIBLE rather than GONE.
        playerSends(2);
        assertTrue(shown(R.id.media_buffering));
        assertEquals(View.INVISIBLE, find(R.id.media_play_pause).getVisibility());

        app.sendBroadcast(new Intent("com.amazon.mp3.metachanged")
                .putExtra("com.amazon.mp3.track", "Song")
                .putExtra("com.amazon.mp3.artist", "Singer")
                .putExtra("com.amazon.mp3.album", "Disc"));
        // The metadata and state 3 are handled in one idle; together they give the new labels,
        // hide buffering and show pause.
        playerSends(3);
        assertEquals("Song (Disc)", text(R.id.media_track_album));
        assertEquals("Singer", text(R.id.media_artist));
        assertFalse(shown(R.id.media_buffering));
        assertEquals(R.drawable.pause, playPauseImage());
    }

    @Test
    public void controlsHideWhenNothingIsLeftToPlay() {
        // With no tracks bound the controls start hidden; state 1 shows them, state 0 hides them,
        // and a null track after state 1 hides them again.
        bindPlayer();
        open(Intent.ACTION_MAIN);
        assertFalse(shown(R.id.mediaplay_group));

        playerSends(1);
        assertTrue(shown(R.id.mediaplay_group));
        playerSends(0);
        assertFalse(shown(R.id.mediaplay_group));

        playerSends(1);
        app.sendBroadcast(new Intent("com.amazon.mp3.metachanged")
                .putExtra("com.amazon.mp3.track", (String) null));
        idle();
        assertFalse(shown(R.id.mediaplay_group));
    }

    @Test
    public void touchingTrackOrArtistShowsNowPlaying() {
        bindPlayer("One");
        open(Intent.ACTION_MAIN);
        long now = SystemClock.uptimeMillis();

        for (int id : new int[] { R.id.media_track_album, R.id.media_artist }) {
            // A single ACTION_DOWN on either label is enough to start the now-playing activity; no
            // ACTION_UP is sent.
            find(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals("com.amazon.mp3.action.EXTERNAL_EVENT", started.getAction());
            assertEquals("com.amazon.mp3.type.SHOW_NOW_PLAYING",
                    started.getStringExtra("com.amazon.mp3.extra.EXTERNAL_EVENT_TYPE"));
        }
    }
}
