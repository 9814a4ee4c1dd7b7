/*
 * Compile-time feature switches for the app; each is a static final boolean, so code guarded by a
 * false flag can be dropped by the compiler, and changing any value needs a rebuild.
 */
package com.quanonix.idevicecloud.app;

public class AppConfig {

    static final String TAG = AppConfig.class.getSimpleName();

    public final static boolean SUPPORT_NUMBERS = false;
    public final static boolean SUPPORT_PAGES = false;
    public final static boolean SUPPORT_KEYNOTE = false;
    public final static boolean SUPPORT_NOTES = false;

    public static final boolean SUPPORT_AUTO_RUN = false;

    public static final boolean PREDOWNLOAD_CONTENT_DB = false;

    //TODO: control using external sdcard
    public static final boolean TRANSFER_TO_EXTERNAL_SDCARD = true;

    public static final boolean SHOW_SUMMARY_UI = false;
    public static final boolean SHOW_DEVICE_DETAIL = false;

    public final static boolean REDIRECT_LOG_TO_FILE = false;
}
