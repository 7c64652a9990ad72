/*
 * Checks AccessPoint under Robolectric: its sort order, how it reads security from scan
 * capabilities and from saved configs, and how SSIDs gain and lose quotes. The scan, config and
 * saved helpers build fixtures; saved pairs a config with a matching scan so the point counts as
 * both saved and in range.
 */
package com.android.settings.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccessPointTest {
    final Context context = RuntimeEnvironment.getApplication();

    static ScanResult scan(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    static WifiConfiguration config(String ssid, int networkId, int... keyManagement) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.networkId = networkId;
        for (int key : keyManagement) config.allowedKeyManagement.set(key);
        return config;
    }

    AccessPoint saved(String ssid, int networkId, int level) {
        // The config SSID is quoted and the scan SSID is not, matching how the platform stores
        // each, so the update below pairs them.
        AccessPoint accessPoint = new AccessPoint(context, config("\"" + ssid + "\"", networkId, KeyMgmt.NONE));
        accessPoint.update(scan(ssid, "[ESS]", level));
        return accessPoint;
    }

    @Test
    public void sortsConnectedThenSavedByStrengthThenOthersAndAddNetworkLast() {
        AccessPoint connected = saved("Weak", 1, -90);
        // Network id 1 matches the Weak config, so the CONNECTED state marks that point as
        // connected.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        connected.update(info, NetworkInfo.DetailedState.CONNECTED);
        // Expected order: the connected Weak at -90 first despite its signal, then saved points by
        // strength (Near -40 before Far -80), then unsaved ones, where equal -30 levels leave Bay
        // before Zoo by name, and the entry built with the three-argument constructor last.
        List<AccessPoint> list = new ArrayList<AccessPoint>(Arrays.asList(
                new AccessPoint("Add network", 0, -123456789),
                new AccessPoint(context, scan("Zoo", "[ESS]", -30)),
                new AccessPoint(context, scan("Bay", "[ESS]", -30)),
                saved("Far", 2, -80),
                saved("Near", 3, -40),
                connected));
        Collections.sort(list);

        List<String> ssids = new ArrayList<String>();
        for (AccessPoint accessPoint : list) ssids.add(accessPoint.ssid);
        assertEquals(Arrays.asList("Weak", "Near", "Far", "Bay", "Zoo", "Add network"), ssids);
    }

    @Test
    public void savedNetworkOutOfRangeSortsAfterOneInRangeBothWays() {
        // A saved config without a scan result is out of range and must sort after an in-range
        // unsaved point, with compareTo returning exactly 1 and -1.
        AccessPoint outOfRange = new AccessPoint(context, config("\"Away\"", 1, KeyMgmt.NONE));
        AccessPoint inRange = new AccessPoint(context, scan("Bay", "[ESS]", -30));
        assertEquals(1, outOfRange.compareTo(inRange));
        assertEquals(-1, inRange.compareTo(outOfRange));
    }

    @Test
    public void securityFromScanTakesWepThenPskThenEap() {
        // With two markers, WEP wins over PSK and PSK over EAP; [ESS] alone gives no security.
        assertEquals(AccessPoint.SECURITY_WEP, new AccessPoint(context, scan("a", "[WEP][PSK]", -50)).security);
        assertEquals(AccessPoint.SECURITY_PSK, new AccessPoint(context, scan("a", "[WPA-PSK][EAP]", -50)).security);
        assertEquals(AccessPoint.SECURITY_EAP, new AccessPoint(context, scan("a", "[WPA2-EAP]", -50)).security);
        assertEquals(AccessPoint.SECURITY_NONE, new AccessPoint(context, scan("a", "[ESS]", -50)).security);
    }

    @Test
    public void securityFromConfigTakesKeyManagementBeforeWepKey() {
        // PSK wins when both PSK and EAP key management are set, and IEEE8021X alone counts as
        // EAP.
        assertEquals(AccessPoint.SECURITY_PSK, new AccessPoint(context,
                config("a", 1, KeyMgmt.WPA_PSK, KeyMgmt.WPA_EAP)).security);
        assertEquals(AccessPoint.SECURITY_EAP, new AccessPoint(context, config("a", 1, KeyMgmt.IEEE8021X)).security);
        WifiConfiguration wep = config("a", 1, KeyMgmt.NONE);
        assertEquals(AccessPoint.SECURITY_NONE, new AccessPoint(context, wep).security);
        // With KeyMgmt.NONE, only a key in slot 0 turns the point from open to WEP.
        wep.wepKeys[0] = "\"key\"";
        assertEquals(AccessPoint.SECURITY_WEP, new AccessPoint(context, wep).security);
    }

    @Test
    public void quotesAreAddedAndOneMatchingPairRemoved() {
        assertEquals("\"home\"", AccessPoint.convertToQuotedString("home"));
        assertEquals("home", new AccessPoint(context, config("\"home\"", 1)).ssid);
        // A lone quote or an unmatched leading quote is kept as is; only a full pair is stripped,
        // and a null SSID becomes empty.
        assertEquals("\"", new AccessPoint(context, config("\"", 1)).ssid);
        assertEquals("\"home", new AccessPoint(context, config("\"home", 1)).ssid);
        assertEquals("", new AccessPoint(context, config(null, 1)).ssid);
    }
}
