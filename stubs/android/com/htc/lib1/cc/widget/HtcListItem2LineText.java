/*
 * Stand-in for the phone maker's UI library (com.htc.lib1.cc), which cannot be had here:
 * only the members the app calls, on the stock Android class.
 */
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A list item of two lines: a primary text over a secondary one. */
public class HtcListItem2LineText extends LinearLayout {
    protected final TextView mPrimary;
    protected final TextView mSecondary;

    public HtcListItem2LineText(Context context) {
        this(context, null);
    }

    public HtcListItem2LineText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mPrimary = new TextView(context);
        mPrimary.setTextAppearance(android.R.style.TextAppearance_Medium);
        mSecondary = new TextView(context);
        mSecondary.setTextAppearance(android.R.style.TextAppearance_Small);
        addView(mPrimary);
        addView(mSecondary);
    }

    public void setPrimaryText(String text) {
        mPrimary.setText(text);
    }

    public void setSecondaryText(String text) {
        mSecondary.setText(text);
    }

    public void setSecondaryText(int resId) {
        mSecondary.setText(resId);
    }

    public void setSecondaryTextSingleLine(boolean singleLine) {
        mSecondary.setSingleLine(singleLine);
    }
}
