/*
 * Stand-in for the phone maker's UI library (com.htc.lib1.cc), which cannot be had here:
 * only the members the app calls, on the stock Android class.
 */
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A two-line list item with a horizontal progress bar below the texts. */
public class HtcListItem2LineTextProgressBar extends HtcListItem2LineText {
    private final ProgressBar mProgressBar;

    public HtcListItem2LineTextProgressBar(Context context) {
        this(context, null);
    }

    public HtcListItem2LineTextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }
}
