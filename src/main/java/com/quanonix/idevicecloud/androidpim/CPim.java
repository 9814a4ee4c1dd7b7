package com.quanonix.idevicecloud.androidpim;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.format.Time;

import com.quanonix.idevicecloud.common.Item;
import com.quanonix.idevicecloud.common.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Base of the writers that put one kind of content into the phone's providers.
 */
public abstract class CPim {
    protected Context context;
    protected ContentResolver cr;
    /** The shared instance that each subclass's getInstance caches. */
    protected static CPim m_pim = null;
    /** The account new rows belong to; null means device-local rows. */
    protected String sAccountType = null;
    protected String sAccountName = null;
    /** Every row inserted by this writer. */
    protected List<Uri> WrittenUri = new ArrayList<Uri>();
    /** A label of this phone, used in folder names. */
    protected String sCfgPhoneInfo = "";

    public CPim(Context context) {
        this.context = context;
        this.cr = context.getContentResolver();
    }

    public void SetAccount(String sType, String sName) {
        sAccountType = sType;
        sAccountName = sName;
    }

    public int addnewItem(Item objItem, boolean bLast) {
        return 1;
    }

    public int getCounts() {
        return 0;
    }

    public int DeleteAll() {
        return 0;
    }

    public int getPhoneMemCounts() {
        return getCounts();
    }

    public int InitRead() {
        return 0;
    }

    public int UnInitRead() {
        return 0;
    }

    public int ReadItem(JSONObject job) {
        return 1;
    }

    /**
     * A run of nine or more digits is read as milliseconds since the epoch, anything else as
     * yyyyMMdd, optionally followed by one separator and HHmmss. The time is in strTZ, or in the
     * default zone when it is null; a text that does not parse leaves the fields cleared.
     */
    protected Time String2Time(String strTime, String strTZ) {
        Time dttime = new Time();
        dttime.clear(strTZ != null ? strTZ : TimeZone.getDefault().getID());
        if (Pattern.compile("\\d{9,}").matcher(strTime).find()) {
            dttime.set(Long.parseLong(strTime));
            return dttime;
        }
        try {
            int nY = Integer.valueOf(strTime.substring(0, 4));
            int nM = Integer.valueOf(strTime.substring(4, 6));
            int nD = Integer.valueOf(strTime.substring(6, 8));
            int nH = 0, nmin = 0, nS = 0;
            if (strTime.length() > 8) {
                nH = Integer.valueOf(strTime.substring(9, 11));
                nmin = Integer.valueOf(strTime.substring(11, 13));
                nS = Integer.valueOf(strTime.substring(13, 15));
            }
            dttime.set(nS, nmin, nH, nD, nM - 1, nY);
        } catch (Exception e) {
            Logger.e("CPIM", "parse starttime exception", e);
        }
        return dttime;
    }

    /** The raw offset of the zone from UTC, in milliseconds. */
    public static long TimeZoneOffset(String strTZ) {
        return TimeZone.getTimeZone(strTZ).getRawOffset();
    }

    /** The bookmarks table of the phone maker's browser. */
    public static class FDUri {
        public static Uri getUri(int nContentType) {
            return nContentType == 2 ? Uri.parse("content://com.android.browser/bookmarks") : null;
        }
    }

    /** The bookmarks table that the provider of authority "browser" serves. */
    public static class QQBrowserBookmarks {
        public static final Uri CONTENT_URI = Uri.parse("content://browser/bookmarks");
    }
}
