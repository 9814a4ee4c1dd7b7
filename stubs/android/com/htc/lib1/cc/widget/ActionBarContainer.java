/*
 * Stand-in for the phone maker's UI library (com.htc.lib1.cc), which cannot be had here:
 * only the members the app calls, on the stock Android class.
 */
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** The custom view of the action bar: an optional "up" button and a centre view. */
public class ActionBarContainer extends LinearLayout {
    private final Button mBackUp;

    public ActionBarContainer(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        mBackUp = new Button(context, null, android.R.attr.borderlessButtonStyle);
        mBackUp.setText("<");
        mBackUp.setVisibility(GONE);
        addView(mBackUp);
    }

    public void setBackUpEnabled(boolean enabled) {
        mBackUp.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setBackUpOnClickListener(View.OnClickListener listener) {
        mBackUp.setOnClickListener(listener);
    }

    public void addCenterView(View view) {
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
}
