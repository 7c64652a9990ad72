/*
 * Tests app-wide behavior: the popup shows music-player state that was broadcast before it opened,
 * and the app's crash handler passes crashes on to the handler installed before it.
 */
package com.torvolor.otter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class AppTest extends PopupTestBase {

    @Test
    public void popupOpensWithCachedSongAndPlayState() {
        // Both broadcasts are handled before the activity exists, so the labels can only come from
        // state kept outside it; play state 3 then shows the pause image.
        app.sendBroadcast(new Intent("com.amazon.mp3.metachanged")
                .putExtra("com.amazon.mp3.track", "Cached")
                .putExtra("com.amazon.mp3.artist", "Someone")
                .putExtra("com.amazon.mp3.album", "Kept"));
        app.sendBroadcast(new Intent("com.amazon.mp3.playstatechanged")
                .putExtra("com.amazon.mp3.playstate", 3));
        idle();
        open(Intent.ACTION_MAIN);

        assertEquals("Cached (Kept)", ((TextView) find(R.id.media_track_album)).getText().toString());
        assertEquals("Someone", ((TextView) find(R.id.media_artist)).getText().toString());
        assertEquals(R.drawable.pause, shadowOf(((ImageView) find(R.id.media_play_pause)).getDrawable())
                .getCreatedFromResId());
    }

    @Test
    public void crashIsHandedOnToThePreviousHandler() {
        final Throwable[] handed = new Throwable[1];
        // Installed before onCreate so it is the previous handler that the app's handler must pass
        // the crash to.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> handed[0] = crash);
        app.onCreate();

        RuntimeException crash = new RuntimeException("boom");
        // assertSame proves the very same throwable arrives, not a wrapped copy.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handed[0]);
    }
}
