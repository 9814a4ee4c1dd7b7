/*
 * Stand-in for the setup-wizard library (com.android.setupwizardlib), which cannot be had here:
 * a header text, the content of the layout, and a navigation bar at the bottom.
 */
package com.android.setupwizardlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.setupwizardlib.view.NavigationBar;

public class SetupWizardLayout extends LinearLayout {
    private final TextView mHeader;
    private final NavigationBar mNavigationBar;

    public SetupWizardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeader = new TextView(context);
        mHeader.setTextAppearance(android.R.style.TextAppearance_Large);
        mHeader.setPadding(24, 24, 24, 24);
        addView(mHeader);
        mNavigationBar = new NavigationBar(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(mNavigationBar);
    }

    public void setHeaderText(String text) {
        mHeader.setText(text);
    }

    public NavigationBar getNavigationBar() {
        return mNavigationBar;
    }
}
