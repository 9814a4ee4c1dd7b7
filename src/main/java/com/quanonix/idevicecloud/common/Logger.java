/*
 * Static wrappers over android.util.Log that add a level filter and message masking. Each d, i, w
 * and e call first passes the message through encryptPolicy. When the unified tag is on, it then
 * moves the caller's tag into the message and logs under one shared tag plus the thread id. An
 * entry prints only if ENABLE_LOG is set and m_logLvl is at or below the call's level. s skips the
 * level check and Base64-encodes the whole message.
 */
package com.quanonix.idevicecloud.common;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.AbstractMap;

public class Logger {
    private static boolean ENABLE_LOG = true;
    public static boolean ENABLE_ENCRYPT_POLICY = true;

    public static String logFilePrefix = "FDdebug";
    public static String UnifiedTAG = "SampleCo-iCloudTransfer";
    public static boolean m_bUseUnifedTAG = true;

    public static int LOG_LVL_DEBUG = 0;
    public static int LOG_LVL_INFO = 1;
    public static int LOG_LVL_WARNING = 2;
    public static int LOG_LVL_ERROR = 3;

    /* adjust log level here */
    public static int m_logLvl = LOG_LVL_INFO;

    public Logger() {
    }

    public static void s(String tag, String msg) {

        if (m_bUseUnifedTAG) {
            msg = "<" + tag + ">" + msg;
            tag = UnifiedTAG + "(" + android.os.Process.myTid() + ")";
        }
        if (ENABLE_LOG) Log.d(tag, encode(msg));
    }

    public static void d(String tag, String msg) {
        msg = encryptPolicy(msg);
        if (m_bUseUnifedTAG) {
            msg = "<" + tag + ">" + msg;
            tag = UnifiedTAG + "(" + android.os.Process.myTid() + ")";
        }
        if (ENABLE_LOG && m_logLvl <= LOG_LVL_DEBUG) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        msg = encryptPolicy(msg);
        if (m_bUseUnifedTAG) {
            msg = "<" + tag + ">" + msg;
            tag = UnifiedTAG + "(" + android.os.Process.myTid() + ")";
        }
        if (ENABLE_LOG && m_logLvl <= LOG_LVL_DEBUG) Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        msg = encryptPolicy(msg);
        if (m_bUseUnifedTAG) {
            msg = "<" + tag + ">" + msg;
            tag = UnifiedTAG + "(" + android.os.Process.myTid() + ")";
        }
        if (ENABLE_LOG && m_logLvl <= LOG_LVL_INFO) Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        msg = encryptPolicy(msg);
        if (m_bUseUnifedTAG) {
            msg = "<" + tag + ">" + msg;
            tag = UnifiedTAG + "(" + android.os.Process.myTid() + ")";
        }
        if (ENABLE_LOG && m_logLvl <= LOG_LVL_INFO) Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        msg = encryptPolicy(msg);
        if (m_bUseUnifedTAG) {
            msg = "<" + tag + ">" + msg;
            tag = UnifiedTAG + "(" + android.os.Process.myTid() + ")";
        }
        if (ENABLE_LOG && m_logLvl <= LOG_LVL_WARNING) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        msg = encryptPolicy(msg);
        if (m_bUseUnifedTAG) {
            msg = "<" + tag + ">" + msg;
            tag = UnifiedTAG + "(" + android.os.Process.myTid() + ")";
        }
        if (ENABLE_LOG && m_logLvl <= LOG_LVL_WARNING) Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        msg = encryptPolicy(msg);
        if (m_bUseUnifedTAG) {
            msg = "<" + tag + ">" + msg;
            tag = UnifiedTAG + "(" + android.os.Process.myTid() + ")";
        }
        if (ENABLE_LOG && m_logLvl <= LOG_LVL_ERROR) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        msg = encryptPolicy(msg);
        if (m_bUseUnifedTAG) {
            msg = "<" + tag + ">" + msg;
            tag = UnifiedTAG + "(" + android.os.Process.myTid() + ")";
        }
        if (ENABLE_LOG && m_logLvl <= LOG_LVL_ERROR) Log.e(tag, msg, tr);
    }

    public static void logtoFile(String tag, String msg) {
    }

    public static void dumpMap(String tag, @SuppressWarnings("rawtypes") AbstractMap m) {

        String prefix = "";
        if (m_bUseUnifedTAG) {
            prefix = "<" + tag + ">";
            // Entries go through s, so each key and value reaches the log only as Base64 text,
            // even when m_logLvl hides debug output. d and s add their own prefix, so lines start
            // with the shared tag and then the caller's tag.
            tag = UnifiedTAG;
        }
        Logger.d(tag, prefix + "dump map information");
        for (Object obj : m.keySet()) {
            Logger.s(tag, prefix + "key:" + obj + ";\t" + "value:" + m.get(obj));
        }
    }

    public static String encryptPolicy(String str) {
        if (ENABLE_ENCRYPT_POLICY) {
            String strTmp = preventNull(str);
            strTmp = encodeSubString(strTmp, "http", "");
            strTmp = encodeSubString(strTmp, "https", "");
            return strTmp;
        }

        return str;
    }

    public static String preventNull(String str) {
        return ((str == null || str.equals("null")) ? "" : str);
    }

    public static String encodeSubString(String str, String replacePatternStart, String replacePatternEnd) {
        String result = str;
        try {
            int start = result.indexOf(replacePatternStart);
            int end;
            if (TextUtils.isEmpty(replacePatternEnd)) {
                end = result.length() - 1;
            } else {
                end = result.lastIndexOf(replacePatternEnd);
            }

            // A missing start pattern (-1), or a missing end when an end pattern is given, leaves
            // the string unchanged.
            if (start >= 0 && end >= 0 && start <= end && end <= result.length() && !(start == end)) {
                String replacePattern = result.substring(start, end);
                // String.replace swaps every occurrence of the span, not only the one at start.
                result = result.replace(replacePattern, encode(replacePattern) + " ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String encode(String str) {
        try {
            // Uses the default charset and no line breaks; any exception, such as one from a null
            // input, returns the input unchanged.
            str = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return str;
    }

    public static String decode(String str) {
        try {
            // Undoes encode for text it produced; input that is not valid Base64 makes decode
            // throw, and the input is returned unchanged.
            str = new String(Base64.decode(str, Base64.NO_WRAP));
        } catch (Exception e) {
        }
        return str;
    }


}
