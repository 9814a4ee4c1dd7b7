/*
 * Reads the known Wi-Fi networks of an iOS plist and adds them to the phone's saved networks.
 * parseWiFiFromPList skips entries without an SSID. It decides each entry's security from the WEP
 * flag, from whether WPA or RSN information is present and from the SecurityMode text, and it also
 * records the hidden flag. addWifiSettingToDevice builds a WifiConfiguration from one setting and
 * reports whether WifiManager.addNetwork returned a network id.
 */
package com.quanonix.idevicecloud.androidpim;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.quanonix.idevicecloud.common.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * One known Wi-Fi network of an iOS backup (com.apple.wifi.plist). The plist holds no passwords,
 * so a secured network is added without its key, for the person to enter when joining.
 */
public class WifiSetting {
    private static final String TAG = "WifiSetting";
    /**
     * Only these three kinds are told apart; each variant of WPA falls under SECURITY_WPA.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_WPA = 2;

    public String ssid;
    public int security;
    public boolean hidden;

    /** Reads the "List of known networks" of the plist; throws when the file is not such a plist. */
    public static ArrayList<WifiSetting> parseWiFiFromPList(String path) throws Exception {
        ArrayList<WifiSetting> list = new ArrayList<WifiSetting>();
        NSDictionary root = (NSDictionary) PropertyListParser.parse(new File(path));
        NSArray networks = (NSArray) root.objectForKey("List of known networks");
        if (networks == null) {
            return list;
        }
        for (NSObject object : networks.getArray()) {
            NSDictionary network = (NSDictionary) object;
            // An entry without SSID_STR cannot be named on the phone, so it is dropped.
            if (network.objectForKey("SSID_STR") == null) {
                continue;
            }
            WifiSetting setting = new WifiSetting();
            setting.ssid = network.objectForKey("SSID_STR").toJavaObject().toString();
            NSObject mode = network.objectForKey("SecurityMode");
            // Upper-casing lets "wpa2-personal" and "WPA2" match alike; a missing mode gives "",
            // which matches neither check.
            String securityMode = mode == null ? "" : mode.toJavaObject().toString().toUpperCase();
            // WEP is tested first, so an entry with both a true WEP flag and a WPA element counts
            // as WEP.
            if (isTrue(network.objectForKey("WEP")) || securityMode.contains("WEP")) {
                setting.security = SECURITY_WEP;
            } else if (network.containsKey("WPA_IE") || network.containsKey("RSN_IE") || securityMode.contains("WPA")) {
                setting.security = SECURITY_WPA;
            } else {
                setting.security = SECURITY_NONE;
            }
            setting.hidden = isTrue(network.objectForKey("HIDDEN_NETWORK"));
            list.add(setting);
        }
        return list;
    }

    private static boolean isTrue(NSObject value) {
        // Only an NSNumber that is true counts; a missing key or a value of another type gives
        // false.
        return value instanceof NSNumber && ((NSNumber) value).boolValue();
    }

    /** Adds the network to the phone's saved networks; false when the phone refuses it. */
    public static boolean addWifiSettingToDevice(Context context, WifiSetting setting) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a text SSID in double quotes: "Home" is stored as "\"Home\"".
        config.SSID = "\"" + setting.ssid + "\"";
        config.hiddenSSID = setting.hidden;
        if (setting.security == SECURITY_WPA) {
            // No preSharedKey is set, because the plist supplies none.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            // WEP uses NONE key management with shared-key authentication, and no WEP key is set.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if (setting.security == SECURITY_WEP) {
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            }
        }
        // addNetwork returns -1 when the phone does not accept the configuration.
        int networkId = wifiManager.addNetwork(config);
        Logger.i(TAG, "addWifiSettingToDevice " + setting.ssid + ": " + networkId);
        return networkId != -1;
    }
}
