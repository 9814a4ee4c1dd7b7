/*
 * Stand-in for the setup-wizard library (com.android.setupwizardlib), which cannot be had here:
 * the bar of Back, More and Next buttons at the bottom of a setup-wizard screen.
 */
package com.android.setupwizardlib.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class NavigationBar extends LinearLayout implements View.OnClickListener {
    public interface NavigationBarListener {
        void onNavigateBack();

        void onNavigateNext();
    }

    private final Button mBackButton;
    private final Button mMoreButton;
    private final Button mNextButton;
    private NavigationBarListener mListener;

    public NavigationBar(Context context) {
        super(context);
        mBackButton = addButton(context, "Back");
        mMoreButton = addButton(context, "More");
        mNextButton = addButton(context, "Next");
    }

    private Button addButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(this);
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public Button getBackButton() {
        return mBackButton;
    }

    public Button getMoreButton() {
        return mMoreButton;
    }

    public Button getNextButton() {
        return mNextButton;
    }

    public void setNavigationBarListener(NavigationBarListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (mListener == null) {
            return;
        }
        if (view == mBackButton) {
            mListener.onNavigateBack();
        } else if (view == mNextButton) {
            mListener.onNavigateNext();
        }
    }
}
