/*
 * Stores string preferences in a private SharedPreferences file, passing every value through
 * Extractor, keyed by the device id, on both write and read. The constructor opens the file and
 * fixes that key before any get_pref or set_pref call. set_pref commits each write at once.
 * get_pref returns null when the key is absent or when decoding throws.
 */
package com.quanonix.idevicecloud.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.icloud.Extractor;

import java.util.HashMap;

/**
 * Class to handle shared preferences.
 */
public class AppPreferences {

    static final String TAG = AppPreferences.class.getSimpleName();

    /**
     * Not final, so changing it before construction makes load open a different file.
     */
    public static String PREFS_NAME = "appPref";
    public static final String FALSE = "false";
    public static final String TRUE = "true";

    /**
     * Pref keys
     */
    public enum PREF {
        APPLE_ID, OPTION_REMEMBER_ID
    }

    Context m_context = null;
    SharedPreferences m_Prefs = null;
    SharedPreferences.Editor m_editor = null;

    String mDeviceID = null;

    public AppPreferences(Context context) {
        m_context = context;
        load();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Every later encryptString and decryptString call is keyed by this value.
        mDeviceID = tm.getDeviceId();
        if (TextUtils.isEmpty(mDeviceID)) {
            mDeviceID = "012345678901234"; // fixed fallback when no device id is available
        }
    }

    boolean load() {
        m_Prefs = m_context.getSharedPreferences(PREFS_NAME, 0);
        m_editor = m_Prefs.edit();

        return true;
    }

    @SuppressWarnings("unchecked")
    public String get_pref(PREF pref) {
        String ret = null;
        // getAll returns every stored entry; the cast assumes each value is a String, which holds
        // because set_pref only ever calls putString.
        HashMap<String, String> data = (HashMap<String, String>) m_Prefs.getAll();

        if (data.get(pref.toString()) != null) {
            try {
                ret = Extractor.decryptString(mDeviceID, data.get(pref.toString()));
            } catch (Exception e) {
                Logger.e(TAG, "get_pref e" + e.toString());
            }
        } else {
            ret = null;
        }

        return ret;
    }

    public String get_pref(PREF pref, String def) {
        String res = get_pref(pref);

        if (res == null)
            res = def;

        return res;
    }

    public void set_pref(PREF pref, Object obj) {
        set_pref(pref.toString(), obj);
    }

    public void set_pref(String pref, Object obj) {
        try {
            Logger.d(TAG, "set:" + pref.toString());
            // A null obj throws at toString; that is caught and logged, so nothing is written.
            m_editor.putString(pref, Extractor.encryptString(mDeviceID, obj.toString()));
            m_editor.commit();
        } catch (Exception e) {
            Logger.e(TAG, "set_pref e" + e.toString());
        }
    }
}
