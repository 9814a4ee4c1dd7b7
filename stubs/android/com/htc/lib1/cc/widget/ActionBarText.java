/*
 * Stand-in for the phone maker's UI library (com.htc.lib1.cc), which cannot be had here:
 * only the members the app calls, on the stock Android class.
 */
package com.htc.lib1.cc.widget;

import android.content.Context;

/** The title of the action bar: a primary and a secondary line. */
public class ActionBarText extends HtcListItem2LineText {
    public ActionBarText(Context context) {
        super(context);
        mSecondary.setVisibility(GONE);
    }

    @Override
    public void setSecondaryText(String text) {
        super.setSecondaryText(text);
        mSecondary.setVisibility(text == null ? GONE : VISIBLE);
    }
}
