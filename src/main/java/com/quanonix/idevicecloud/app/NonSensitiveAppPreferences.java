/*
 * Follows the same pattern as AppPreferences but keeps values as plain strings in a separate file,
 * keyed by the enum constant's name. get_pref returns null for an absent key, and the two-argument
 * form substitutes a default. set_pref converts any object with toString and commits at once.
 */
package com.quanonix.idevicecloud.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanonix.idevicecloud.common.Logger;

import java.util.HashMap;

/**
 * Class to handle non-sensitive shared preferences.
 */
public class NonSensitiveAppPreferences {

    static final String TAG = NonSensitiveAppPreferences.class.getSimpleName();

    public static String PREFS_NAME = "nonSensitiveAppPref";
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    public static final String LAUNCH_MODE_OOBE = "oobe";
    public static final String LAUNCH_MODE_SETTING = "setting";

    /**
     * Pref keys
     */
    public enum PREF {
        /**
         * The constant names are the stored keys, so renaming a constant leaves its saved value
         * under the old key.
         */
        OPTION_REMEMBER_ID, LAST_LAUNCH_MODE
    }

    Context m_context = null;
    SharedPreferences m_Prefs = null;
    SharedPreferences.Editor m_editor = null;

    public NonSensitiveAppPreferences(Context context) {
        m_context = context;
        load();
    }

    boolean load() {
        m_Prefs = m_context.getSharedPreferences(PREFS_NAME, 0);
        m_editor = m_Prefs.edit();

        return true;
    }

    @SuppressWarnings("unchecked")
    public String get_pref(PREF pref) {
        String ret = null;
        HashMap<String, String> data = (HashMap<String, String>) m_Prefs.getAll();

        if (data.get(pref.toString()) != null) {
            try {
                // The value is returned exactly as stored, with no decoding step.
                ret = data.get(pref.toString());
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
            // Unlike the encrypted store, the value itself goes to the debug log; a null obj
            // throws here and is caught, so nothing is stored.
            Logger.d(TAG, "set:" + pref.toString() + " -> " + obj.toString());
            m_editor.putString(pref, obj.toString());
            m_editor.commit();
        } catch (Exception e) {
            Logger.e(TAG, "set_pref e" + e.toString());
        }
    }
}
