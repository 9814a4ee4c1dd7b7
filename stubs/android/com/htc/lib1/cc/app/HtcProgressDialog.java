/*
 * Stand-in for the phone maker's UI library (com.htc.lib1.cc), which cannot be had here:
 * only the members the app calls, on the stock Android class.
 */
package com.htc.lib1.cc.app;

import android.app.ProgressDialog;
import android.content.Context;

public class HtcProgressDialog extends ProgressDialog {
    public HtcProgressDialog(Context context) {
        super(context);
    }
}
