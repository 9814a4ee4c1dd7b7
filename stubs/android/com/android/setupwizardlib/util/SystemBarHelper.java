/*
 * Stand-in for the setup-wizard library (com.android.setupwizardlib), which cannot be had here:
 * hides the status and navigation bars of a setup-wizard screen.
 */
package com.android.setupwizardlib.util;

import android.view.View;
import android.view.Window;

public class SystemBarHelper {
    public static void hideSystemBars(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
