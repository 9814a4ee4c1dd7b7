/*
 * Stand-in for the phone maker's UI library (com.htc.lib1.cc), which cannot be had here:
 * only the members the app calls, on the stock Android class.
 */
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class HtcCheckBox extends CheckBox {
    public HtcCheckBox(Context context) {
        super(context);
    }

    public HtcCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
