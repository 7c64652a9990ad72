/*
 * Prints the popup's state instead of asserting it, and saves a picture of it. A StandInPlayer
 * with three tracks is bound and set playing before the activity exists. MainScreen then opens
 * from a launcher intent and one second of main-looper time passes. The run prints which panels
 * show, the now-playing text and each option's label, then draws the window's decor view into
 * target/popup.png, with native graphics mode so the drawing has real pixels.
 */
package com.torvolor.otter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.amazon.mp3.playback.service.StandInPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: opens the popup as the launcher does, with the stand-in music player bound and
 * playing, prints what shows and writes target/popup.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp")
public class Start {

    @Test
    public void openPopup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInPlayer player = new StandInPlayer(app);
        player.addTrack("Harbour Lights", "The Otters", "Low Tide");
        player.addTrack("Kelp Forest", "The Otters", "Low Tide");
        player.addTrack("Slipstream", "Riverbank", "Currents");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.amazon.mp3.playerservicecommand.bind"),
                new ComponentName("com.amazon.mp3", "PlaybackService"), player);
        // Playing starts before the popup opens, and the idle delivers the resulting play-state
        // broadcast before the activity is built.
        player.playOrPause();
        shadowOf(Looper.getMainLooper()).idle();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, MainScreen.class));
        MainScreen screen = Robolectric.buildActivity(MainScreen.class, launch).setup().get();
        // idleFor also runs work posted with a delay of up to one second, which a plain idle would
        // leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Panels: volume " + shown(screen, R.id.volume_group)
                + ", music controls " + shown(screen, R.id.mediaplay_group)
                + ", brightness " + shown(screen, R.id.display_group)
                + ", Wi-Fi " + shown(screen, R.id.wireless_group));
        System.out.println("Now playing: "
                + ((TextView) screen.findViewById(R.id.media_track_album)).getText() + " - "
                + ((TextView) screen.findViewById(R.id.media_artist)).getText());
        GridView grid = (GridView) screen.findViewById(R.id.top_bar);
        for (int i = 0; i < grid.getCount(); i++) {
            // Each option's view is built anew by the adapter, as PopupTestBase.cell does, so its
            // selected state is read from that view.
            TextView name = (TextView) grid.getAdapter().getView(i, null, grid)
                    .findViewById(R.id.option_name);
            System.out.println("Option " + i + ": " + name.getText()
                    + (name.isSelected() ? " (selected)" : ""));
        }

        View root = screen.getWindow().getDecorView();
        // The size comes from the layout done during setup; a zero width or height makes
        // createBitmap throw IllegalArgumentException.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException. PNG is lossless, so the quality of 100
        // has no effect.
        try (FileOutputStream out = new FileOutputStream("target/popup.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the popup: target/popup.png");
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both print "hidden".
     */
    private static String shown(MainScreen screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
