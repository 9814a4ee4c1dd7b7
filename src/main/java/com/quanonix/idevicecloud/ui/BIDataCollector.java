/*
 * Writes usage records for app launch, sign-in and import start through HtcUPManager, keyed by
 * this app's package name. Each method gets the manager for the given service, applies enableLog
 * to its debug logging, and writes one record. Any exception is logged and swallowed, so the
 * caller never sees a failure.
 */
package com.quanonix.idevicecloud.ui;

import com.quanonix.idevicecloud.Utility;
import com.quanonix.idevicecloud.common.Logger;
import com.quanonix.idevicecloud.iCloudService;
import com.htc.lib1.upm.HtcUPManager;

import java.util.Arrays;

/**
 * This class contains static methods to write BI Data.
 */

public class BIDataCollector {
    private static final String TAG = BIDataCollector.class.getSimpleName();
    private static final boolean enableLog = false; // Switch On/OFF the debug logcat for HTC UPM
    // Actions

    private static final String ACTION_LAUNCH_APPLICATION = "launch";

    private static final String ACTION_SIGNIN = "signin";
    private static final String ACTION_IMPORT = "import";
    // Sub Actions

    // ITEM 0: Contacts
    // ItEM 1: Bookmarks
    // ITEM 2: Message (text/MMS)
    // ITEM 3: Calendar
    // ITEM 4:Photo
    // ITEM 5: Video
    private static String[] contentType = new String[] {
            "contact", "bookmark", "text message", "calendar", "photo", "video" };

    public static void userLaunchApplication(iCloudService caller) {
        Logger.i(TAG, "userLaunchApplication");
        try {
            HtcUPManager mgr = HtcUPManager.getInstance(caller);
            mgr.enableDebugLog(enableLog);
            mgr.write(Utility.getMyPackageName(caller), ACTION_LAUNCH_APPLICATION, null,
                    null, -1);
        } catch (Exception e) {
            Logger.e(TAG, "userLaunchApplication exception:" + e.toString());
        }
    }

    public static void userSignin(iCloudService caller) {
        Logger.i(TAG, "userSignin");
        try {
            HtcUPManager mgr = HtcUPManager.getInstance(caller);
            mgr.enableDebugLog(enableLog);
            mgr.write(Utility.getMyPackageName(caller), ACTION_SIGNIN, null,
                    null, -1);
        } catch (Exception e) {
            Logger.e(TAG, "userSignin exception:" + e.toString());
        }
    }

    public static void userStartImport(iCloudService caller,
            ContentListItem[] selectedContentItemArray) {
        Logger.i(TAG, "userStartImport");
        try {
            // With nothing selected, no import record is written at all.
            if (selectedContentItemArray == null || selectedContentItemArray.length <= 0)
                return;
            // Builds one flag per contentType entry, defaulting to "0". An item whose nContentType
            // is n sets slot n-1 to "1", so types 1 to 6 map to contact through video. For
            // example, items of types 1 and 3 give {"1","0","1","0","0","0"}, and a type selected
            // twice just sets its slot again.
            String[] subActionValue = new String[contentType.length];
            Arrays.fill(subActionValue, "0");
            for (int i = 0; i < selectedContentItemArray.length; i++) {
                // A type outside 1 to 6 throws ArrayIndexOutOfBoundsException, which is caught
                // below, so no record is written for that call.
                subActionValue[selectedContentItemArray[i].nContentType - 1] = "1";
            }
            HtcUPManager mgr = HtcUPManager.getInstance(caller);
            mgr.enableDebugLog(enableLog);
            mgr.write(Utility.getMyPackageName(caller), ACTION_IMPORT, null,
                    contentType, subActionValue);
        } catch (Exception e) {
            Logger.e(TAG, "userStartImport exception:" + e.toString());
        }
    }
}
