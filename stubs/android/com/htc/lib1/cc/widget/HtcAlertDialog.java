/*
 * Stand-in for the phone maker's UI library (com.htc.lib1.cc), which cannot be had here:
 * only the members the app calls, on the stock Android class.
 */
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The Builder makes one dialog when constructed and passes each setting straight to it, so show()
 * displays and returns that same dialog on every call.
 */
public class HtcAlertDialog extends AlertDialog {
    protected HtcAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final HtcAlertDialog mDialog;

        public Builder(Context context) {
            mDialog = new HtcAlertDialog(context);
        }

        public Builder setTitle(CharSequence title) {
            mDialog.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mDialog.setMessage(message);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mDialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mDialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            mDialog.setOnKeyListener(listener);
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mDialog.setOnDismissListener(listener);
            return this;
        }

        public HtcAlertDialog show() {
            mDialog.show();
            return mDialog;
        }
    }
}
