/*
 * Checks which panel the popup opens for each launch action and what it does on opening.
 */
package com.torvolor.otter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;

public class LaunchTest extends PopupTestBase {

    @Test
    public void launcherOpensVolumePanelWithPlayerBound() {
        bindPlayer("Tide");
        open(Intent.ACTION_MAIN);

        // Six cells in the top bar; of the three groups checked, only volume is shown.
        assertEquals(6, ((GridView) find(R.id.top_bar)).getCount());
        assertTrue(selected(VOLUME));
        assertFalse(selected(WIFI));
        assertTrue(shown(R.id.volume_group));
        assertFalse(shown(R.id.display_group));
        assertFalse(shown(R.id.wireless_group));
        // The first broadcast sent is the softkeys configuration with config_id 21, which is why
        // PopupJobsTest finds the sync broadcast at index 1.
        Intent softkeys = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.torvolor.intent.ACTION_CONFIG_SOFTKEYS", softkeys.getAction());
        assertEquals(21, softkeys.getIntExtra("config_id", 0));
        assertNotNull(screen.mPlaybackSvc);
    }

    @Test
    public void wifiLauncherOpensWifiPanel() {
        bindPlayer("Tide");
        open(WIFI_LAUNCHER);

        assertTrue(selected(WIFI));
        assertFalse(selected(VOLUME));
        assertTrue(shown(R.id.wireless_group));
        assertFalse(shown(R.id.volume_group));
        assertFalse(shown(R.id.display_group));
    }

    @Test
    public void launchWithoutActionOpensVolumePanel() {
        // A null action falls back to the volume panel, like ACTION_MAIN.
        open(null);
        assertTrue(selected(VOLUME));
        assertTrue(shown(R.id.volume_group));
    }
}
