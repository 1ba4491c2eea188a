package com.renbera.general;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's loading dialog; show(context, title, message, indeterminate, cancelable) is
 * ProgressDialog's.
 */
public class MyProgressDialog extends ProgressDialog {

    /**
     * The inherited static show returns a plain ProgressDialog, not this class.
     */
    public MyProgressDialog(Context context) {
        super(context);
    }
}
