/*
 * Stand-in for the phone maker's UI library (com.htc.lib1.cc), which cannot be had here:
 * the theme helpers the app calls, with one fixed stock theme.
 */
package com.htc.lib1.cc.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HtcCommonUtil {
    public interface ThemeChangeObserver {
        void onThemeChange(int flag);
    }

    private static final List<ThemeChangeObserver> sObservers = new CopyOnWriteArrayList<ThemeChangeObserver>();

    public static void initTheme(Context context, int themeCategory) {
    }

    public static void registerThemeChangeObserver(Context context, int category, ThemeChangeObserver observer) {
        sObservers.add(observer);
    }

    public static void unregisterThemeChangeObserver(int category, ThemeChangeObserver observer) {
        sObservers.remove(observer);
    }

    /** The stock theme has no textures; callers fall back to plain colours. */
    public static Drawable getCommonThemeTexture(Context context, int index) {
        return null;
    }

    /** 6 = the tint of icons, anything else the category colour of the bars. */
    public static int getCommonThemeColor(Context context, int index) {
        return index == 6 ? Color.rgb(67, 160, 71) : Color.rgb(0, 121, 107);
    }

    public static void updateCommonResConfiguration(Context context) {
    }

    public static void notifyChange(Context context, int flag) {
        for (ThemeChangeObserver observer : sObservers) {
            observer.onThemeChange(flag);
        }
    }
}
