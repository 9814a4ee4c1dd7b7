/*
 * Stand-in for the phone maker's usage-data collection (com.htc.lib1.upm), which cannot be had
 * here: it logs each event and sends nothing.
 */
package com.htc.lib1.upm;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class HtcUPManager {
    private static final String TAG = "HtcUPManager";
    private static final HtcUPManager sInstance = new HtcUPManager();
    private boolean mDebugLog;

    public static HtcUPManager getInstance(Context context) {
        return sInstance;
    }

    public void enableDebugLog(boolean enable) {
        mDebugLog = enable;
    }

    public void write(String app, String action, String category, String label, int value) {
        if (mDebugLog) {
            Log.d(TAG, app + " " + action + " " + label + " " + value);
        }
    }

    public void write(String app, String action, String category, String[] keys, String[] values) {
        if (mDebugLog) {
            Log.d(TAG, app + " " + action + " " + Arrays.toString(keys) + "=" + Arrays.toString(values));
        }
    }
}
