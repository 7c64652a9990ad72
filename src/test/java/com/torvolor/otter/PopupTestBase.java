/*
 * Robolectric base for tests that open the popup activity from an intent action and drive it
 * through its views. bindPlayer registers a music player binder for the player's bind action on
 * the shadow application, and tests call it before open. open stores the controller and activity,
 * and every view helper reads them. Steps that can post work end by running the main looper, so
 * assertions see the result.
 */
package com.torvolor.otter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.amazon.mp3.playback.service.StandInPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Opens the popup as the device does and works its options. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp")
public abstract class PopupTestBase {
    static final String WIFI_LAUNCHER = "com.torvolor.otter.wifi.launcher";
    /**
     * Positions of the options in the top_bar grid; tap passes the index as both position and id.
     */
    static final int ORIENTATION = 0, VOLUME = 1, BRIGHTNESS = 2, WIFI = 3, SYNC = 4, MORE = 5;

    final Application app = RuntimeEnvironment.getApplication();
    StandInPlayer player;
    ActivityController<MainScreen> controller;
    MainScreen screen;

    @Before
    public void forgetCachedPlayerBroadcasts() {
        // The application keeps them in static fields, which outlive one test.
        QuickSettingsApp.sAmazonMp3Player_PlayStateChanged_Intent = null;
        QuickSettingsApp.sAmazonMp3Player_SongChanged_Intent = null;
    }

    /**
     * Each name becomes a track with a derived artist and album, so "Song" gives "Song Artist" and
     * "Song Album".
     */
    void bindPlayer(String... tracks) {
        player = new StandInPlayer(app);
        for (String track : tracks) {
            player.addTrack(track, track + " Artist", track + " Album");
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.amazon.mp3.playerservicecommand.bind"),
                new ComponentName("com.amazon.mp3", "PlaybackService"), player);
    }

    MainScreen open(String action) {
        controller = Robolectric.buildActivity(MainScreen.class, new Intent(action)).setup();
        screen = controller.get();
        idle();
        return screen;
    }

    void tap(int option) {
        GridView grid = find(R.id.top_bar);
        // cell asks the adapter for a new view, not the one on screen, and that view is what the
        // click listener receives; label and selected also read such a new view.
        grid.performItemClick(cell(option), option, option);
        idle();
    }

    View cell(int option) {
        GridView grid = find(R.id.top_bar);
        return grid.getAdapter().getView(option, null, grid);
    }

    String label(int option) {
        return ((TextView) cell(option).findViewById(R.id.option_name)).getText().toString();
    }

    boolean selected(int option) {
        return cell(option).findViewById(R.id.option_name).isSelected();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T find(int id) {
        return (T) screen.findViewById(id);
    }

    boolean shown(int id) {
        return find(id).getVisibility() == View.VISIBLE;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper clock forward and runs work that falls due, so a task posted 500 ms
     * ahead runs after advance(500) but not after idle(), which runs only what is due now.
     */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
