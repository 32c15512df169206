package app.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's WiFi as the send and smart-scan screens use it: its state (1 = off), a scan of the
 * networks around, and joining one of them by SSID.
 */
public class WifiChecker {

    private final WifiManager wifiManager;
    private int state = WifiManager.WIFI_STATE_UNKNOWN;
    private List<ScanResult> scanResults = null;

    public WifiChecker(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Reads the WiFi state again; getState() then gives WifiManager's value (1 = disabled).
     */
    public void init() {
        state = wifiManager.getWifiState();
    }

    public void refresh() {
        init();
    }

    public int getState() {
        return state;
    }

    public void startScan() {
        wifiManager.startScan();
        scanResults = wifiManager.getScanResults();
    }

    public List<ScanResult> getScanResults() {
        return scanResults;
    }

    /**
     * @param ssid the SSID in quotes, as WifiConfiguration stores it
     * @return the id of the saved network, or -1 when none has that SSID
     */
    public int findNetworkId(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (ssid.equals(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    /**
     * Adds the network of that SSID from the scan results, open or with the password as its
     * WPA key as the scan shows it.
     * @return the new network id, or -1
     */
    public int addNetwork(List<ScanResult> results, String ssid, String password) {
        if (results == null) {
            return -1;
        }
        for (ScanResult result : results) {
            if (!ssid.equals(result.SSID)) {
                continue;
            }
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            if (result.capabilities != null && result.capabilities.contains("WPA")) {
                config.preSharedKey = "\"" + password + "\"";
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            return wifiManager.addNetwork(config);
        }
        return -1;
    }

    public void saveConfig() {
        wifiManager.saveConfiguration();
    }

    public void enableNetwork(int networkId) {
        wifiManager.enableNetwork(networkId, true);
    }
}
