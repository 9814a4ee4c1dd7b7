/*
 * Stand-in for the phone maker's UI library (com.htc.lib1.cc), which cannot be had here:
 * only the members the app calls, on the stock Android class.
 */
package com.htc.lib1.cc.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;

/** Puts an ActionBarContainer into the platform action bar as its custom view. */
public class ActionBarExt {
    private final ActionBar mActionBar;
    private final ActionBarContainer mContainer;

    public ActionBarExt(Activity activity, ActionBar actionBar) {
        mActionBar = actionBar;
        mContainer = new ActionBarContainer(activity);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mContainer);
    }

    public ActionBarContainer getCustomContainer() {
        return mContainer;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        mActionBar.setBackgroundDrawable(drawable);
    }
}
