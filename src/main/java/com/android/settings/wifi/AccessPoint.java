/*
 * Models one Wi-Fi network for a list UI, built either from a saved WifiConfiguration or from a
 * ScanResult, each reduced to an SSID, a security class and a network id. Later scan results fold
 * into a matching point through update(ScanResult), and the current connection attaches through
 * update(WifiInfo, DetailedState). compareTo then uses the resulting signal, connection and
 * configuration state to order points for display.
 */
package com.android.settings.wifi;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class AccessPoint implements Comparable<AccessPoint> {
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 4;

    /**
     * Final identity; update(ScanResult) matches results by ssid plus security, so one SSID with
     * two security types stays two points.
     */
    public final String ssid;
    public final int security;
    public final int networkId;

    /**
     * Raw RSSI in dBm; Integer.MAX_VALUE means no reading yet, which getLevel reports as -1.
     */
    private int mRssi;

    private WifiConfiguration mConfig;


    /**
     * Key management is checked in a fixed order, so a config allowing both WPA_PSK and WPA_EAP is
     * classed PSK; with neither, a non-null first WEP key decides WEP versus none.
     */
    static int getSecurity(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }

    private static int getSecurity(ScanResult result) {
        // Substring test on the capabilities text with WEP first, so a string holding both WEP and
        // PSK yields SECURITY_WEP.
        if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }


    public AccessPoint(String ssid, int security, int networkId) {
        this.ssid = ssid;
        this.security = security;
        this.networkId = networkId;
    }


    public AccessPoint(Context context, WifiConfiguration config) {
        // Saved SSIDs are quoted, so "Home" in quotes becomes Home, matching the unquoted SSID
        // that scan results carry.
        ssid = (config.SSID == null ? "" : removeDoubleQuotes(config.SSID));
        security = getSecurity(config);
        networkId = config.networkId;
        mConfig = config;
        mRssi = Integer.MAX_VALUE;
        mLevel = WifiManager.calculateSignalLevel(mRssi, 4);
    }


    public AccessPoint(Context context, ScanResult result) {
        ssid = result.SSID;
        security = getSecurity(result);
        // Scan-only points get no config, so mConfig stays null and compareTo treats them as
        // unconfigured.
        networkId = WifiConfiguration.INVALID_NETWORK_ID;
        mRssi = result.level;
        mLevel = WifiManager.calculateSignalLevel(mRssi, 4);
    }

    /**
     * Returns true whenever ssid and security match, even for a weaker reading, so the caller can
     * absorb the result instead of adding a point; only a stronger reading replaces mRssi.
     */
    public boolean update(ScanResult result) {
        if (ssid.equals(result.SSID) && security == getSecurity(result)) {
            if (WifiManager.compareSignalLevel(result.level, mRssi) > 0) {
                mRssi = result.level;
                mLevel = WifiManager.calculateSignalLevel(mRssi, 4);
            }
            return true;
        }
        return false;
    }

    public void update(WifiInfo info, NetworkInfo.DetailedState state) {
        // INVALID_NETWORK_ID (-1) marks an unconfigured point, so it never binds to the connected
        // WifiInfo.
        if (info != null && networkId != WifiConfiguration.INVALID_NETWORK_ID
                && networkId == info.getNetworkId()) {
            // The live connection RSSI overrides any scan value.
            mRssi = info.getRssi();
            mInfo = info;
            mState = state;
        } else if (mInfo != null) {
            mInfo = null;
            mState = null;
        }
    }

    private WifiInfo mInfo;
    private NetworkInfo.DetailedState mState;

    public int getLevel() {
        // Recomputed from mRssi on each call rather than read from mLevel, which only the last
        // compareTo tie-break uses.
        if (mRssi == Integer.MAX_VALUE) {
            return -1;
        }
        return WifiManager.calculateSignalLevel(mRssi, 4);
    }
    private int mLevel;


    public WifiConfiguration getConfig() {
        return mConfig;
    }

    public WifiInfo getInfo() {
        return mInfo;
    }

    public NetworkInfo.DetailedState getState() {
        return mState;
    }

    public static String removeDoubleQuotes(String string) {
        int length = string.length();
        // Needs at least two characters, so a lone quote comes back unchanged, while a quoted ab
        // (four characters) gives ab.
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    public static String convertToQuotedString(String string) {
        // Inverse of removeDoubleQuotes for an unquoted string: Home becomes Home wrapped in
        // quotes.
        return "\"" + string + "\"";
    }


    public String toString() {
        return "SSID :"+ssid+" Level"+getLevel()+" : Network Id"+networkId+": Info : "+getInfo();
    }
    public int compareTo(AccessPoint other) {
        // The sentinel network id sorts last.
        if (networkId == -123456789) return 1;
        if (other.networkId == -123456789) return -1;

        // An unmeasured point sorts after a measured one; the reverse case falls through to later
        // checks.
        if (getLevel() == -1 && other.getLevel() != -1) return 1;

        // Connected one goes first.
        if (mInfo != other.mInfo) return (mInfo != null) ? -1 : 1;

        // Configured one goes before unconfigured one.
        if (mConfig != null && other.mConfig != null) {

            if (getLevel() != -1 && other.getLevel() != -1) {
                // Arguments are swapped so a stronger other gives a positive result and sorts
                // first; with this at -70 and other at -50, other goes ahead.
                int comparison = WifiManager.compareSignalLevel(other.mRssi, mRssi);
                if (comparison != 0) return comparison;
            }
        } else if (other.mConfig != null) {

            if (other.getLevel() != -1) return 1;
        } else if (mConfig != null) {

            if (getLevel() != -1) return -1;
        }

        // Sign bits differ?
        if ((mRssi ^ other.mRssi) < 0) return (mRssi != Integer.MAX_VALUE) ? -1 : 1;
        // XOR of two ints is negative only when their signs differ, so this splits
        // INVALID_NETWORK_ID (-1) from real ids and puts real ids first.
        if ((networkId ^ other.networkId) < 0) return (networkId != WifiConfiguration.INVALID_NETWORK_ID) ? -1 : 1;
        int comparison = compareSignalLevel(other.mLevel, mLevel);
        if (comparison != 0) return comparison;
        // Everything matched; come up with something consistent.
        return ssid.compareToIgnoreCase(other.ssid);
    }

    /**
     * Returns a - b when both are known, e.g. 3 - 1 = 2; a lone -1 in a gives -1 and in b gives 1.
     */
    private int compareSignalLevel(int a, int b) {
        if (a != -1 && b != -1) return a - b;
        if (a == -1 && b != -1) return -1;
        if (a != -1 && b == -1) return 1;
        return 0;
    }
}
