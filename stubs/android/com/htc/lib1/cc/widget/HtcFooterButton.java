/*
 * Stand-in for the phone maker's UI library (com.htc.lib1.cc), which cannot be had here:
 * only the members the app calls, on the stock Android class.
 */
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class HtcFooterButton extends Button {
    public HtcFooterButton(Context context) {
        super(context);
    }

    public HtcFooterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
