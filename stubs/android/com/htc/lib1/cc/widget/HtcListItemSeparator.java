/*
 * Stand-in for the phone maker's UI library (com.htc.lib1.cc), which cannot be had here:
 * only the members the app calls, on the stock Android class.
 */
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A list separator; the app uses its first text slot only. */
public class HtcListItemSeparator extends TextView {
    public HtcListItemSeparator(Context context) {
        this(context, null);
    }

    public HtcListItemSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPadding(16, 8, 16, 8);
    }

    public void setText(int index, String text) {
        if (index == 0) {
            setText(text);
        }
    }
}
