/*
 * Covers the popup's top bar cells and panels: orientation lock, volume, brightness, sync and
 * settings, plus closing by back or touch and the grid layout on rotation. resolver and icon are
 * small helpers for the settings store and a cell's drawable resource id. Timed effects are
 * checked with advance after the delays they use, 1000 ms for the sync spinner and 500 ms for
 * sliding away.
 */
package com.torvolor.otter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PopupJobsTest extends PopupTestBase {

    ContentResolver resolver() {
        return app.getContentResolver();
    }

    int icon(int viewId, View parent) {
        return shadowOf(((ImageView) parent.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void orientationTapWritesRotationAndSwitchesLabel() throws Exception {
        open(Intent.ACTION_MAIN);
        assertEquals("Locked", label(ORIENTATION));

        // From Locked, a tap writes ACCELEROMETER_ROTATION 1 and swaps the label and icon.
        tap(ORIENTATION);
        assertEquals(1, Settings.System.getInt(resolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertEquals("Unlocked", label(ORIENTATION));
        assertEquals(R.drawable.unlock_orientation, icon(R.id.option_icon, cell(ORIENTATION)));

        // Locked elsewhere: onResume reads it back, so the next tap unlocks again.
        Settings.System.putInt(resolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // Had resume not read back the 0, the popup would still think it unlocked and the tap
        // would write 0 instead of 1.
        controller.pause().resume();
        tap(ORIENTATION);
        assertEquals(1, Settings.System.getInt(resolver(), Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void volumeTapTogglesGroupAndBarFollowsStream() {
        open(Intent.ACTION_MAIN);
        tap(VOLUME);
        assertFalse(shown(R.id.volume_group));
        tap(VOLUME);
        assertTrue(shown(R.id.volume_group));

        SeekBar bar = find(R.id.seek_volume);
        // The release comes before the posted change has run.
        bar.setProgress(7);
        // onStopTrackingTouch runs while the change is still queued; after idle the music stream
        // must still be 7.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Writing 4 to the stored music volume setting moves the bar after idle, so the bar
        // follows outside changes too.
        Settings.System.putInt(resolver(),
                Settings.System.VOLUME_SETTINGS[AudioManager.STREAM_MUSIC], 4);
        idle();
        assertEquals(4, bar.getProgress());
    }

    @Test
    public void volumeKeyStepsMusicVolumeAndBar() {
        open(Intent.ACTION_MAIN);
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        // A down and up pair steps the music stream by exactly one, and the bar follows.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(before + 1, ((SeekBar) find(R.id.seek_volume)).getProgress());
    }

    @Test
    public void brightnessSliderStoresOffsetAndClosingKeepsManual() throws Exception {
        Settings.System.putInt(resolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        open(Intent.ACTION_MAIN);
        tap(BRIGHTNESS);
        assertTrue(shown(R.id.display_group));

        SeekBar slider = find(R.id.seek_brightness);
        slider.setProgress(100);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // Stored brightness is slider progress plus 15, so 100 stores 115.
        assertEquals(115, Settings.System.getInt(resolver(), Settings.System.SCREEN_BRIGHTNESS));

        // No onStopTrackingTouch this time: closing the group writes the value, 50 becoming 65,
        // and keeps the mode manual.
        slider.setProgress(50);
        tap(BRIGHTNESS);
        assertFalse(shown(R.id.display_group));
        assertEquals(65, Settings.System.getInt(resolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(resolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void automaticCheckboxStartsFromModeAndSwitchesIt() throws Exception {
        Settings.System.putInt(resolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        open(Intent.ACTION_MAIN);
        tap(BRIGHTNESS);
        // In automatic mode the checkbox starts checked and the slider is hidden.
        CheckBox automatic = find(R.id.automatic_brightness);
        assertTrue(shown(R.id.automatic_brightness));
        assertTrue(automatic.isChecked());
        assertFalse(shown(R.id.seek_brightness));

        automatic.performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(resolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertTrue(shown(R.id.seek_brightness));

        automatic.performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(resolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertFalse(shown(R.id.seek_brightness));

        // Closing the group keeps automatic mode instead of switching to manual.
        tap(BRIGHTNESS);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(resolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void syncWithNetworkBroadcastsSpinsAndClearsAfterASecond() {
        open(Intent.ACTION_MAIN);
        GridView grid = find(R.id.top_bar);
        // Goes through the grid's item click listener at the SYNC position.
        grid.performItemClick(cell(SYNC), SYNC, SYNC);

        assertNotNull(cell(SYNC).findViewById(R.id.option_icon).getAnimation());
        // Index 1, since the softkeys broadcast sent on launch comes first.
        assertEquals("com.amazon.intent.SYNC", shadowOf(app).getBroadcastIntents().get(1).getAction());
        assertTrue(selected(SYNC));
        // Spinner and selection last one second.
        advance(1000);
        assertFalse(selected(SYNC));
    }

    @Test
    public void syncWithoutNetworkAsksToOpenWifi() {
        // Without an active default network, sync asks first instead of broadcasting.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class))
                .setDefaultNetworkActive(false);
        open(Intent.ACTION_MAIN);

        tap(SYNC);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Negative closes the dialog and stays off the Wi-Fi panel; positive below opens the Wi-Fi
        // panel and selects its cell.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(shown(R.id.wireless_group));

        tap(SYNC);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown(R.id.wireless_group));
        assertTrue(selected(WIFI));
    }

    @Test
    public void moreSlidesAwayAndStartsSettings() {
        open(Intent.ACTION_MAIN);
        tap(MORE);
        // After 500 ms of sliding away, Settings is started and the popup finishes.
        advance(500);

        assertEquals("android.settings.SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backSlidesAwayWithoutSettings() {
        open(Intent.ACTION_MAIN);
        screen.onBackPressed();
        advance(500);

        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void tapOutsideClosesAndTapInsideKeepsPopup() {
        open(Intent.ACTION_MAIN);
        long now = SystemClock.uptimeMillis();
        // A down at (1010, 20) leaves the popup open; one at (500, 550) finishes it after 500 ms
        // without starting an activity.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1010, 20, 0));
        advance(500);
        assertFalse(screen.isFinishing());

        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 1, MotionEvent.ACTION_DOWN, 500, 550, 0));
        advance(500);
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void rotationLaysOutGridAgain() {
        open(Intent.ACTION_MAIN);
        GridView grid = find(R.id.top_bar);

        // Column width stays 144 in both rotations; only horizontal spacing changes, 25 at
        // ROTATION_0 and 5 at ROTATION_270.
        shadowOf(screen.getDisplay()).setRotation(Surface.ROTATION_0);
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
        assertEquals(144, grid.getRequestedColumnWidth());
        assertEquals(25, grid.getRequestedHorizontalSpacing());

        shadowOf(screen.getDisplay()).setRotation(Surface.ROTATION_270);
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
        assertEquals(144, grid.getRequestedColumnWidth());
        assertEquals(5, grid.getRequestedHorizontalSpacing());
    }
}
