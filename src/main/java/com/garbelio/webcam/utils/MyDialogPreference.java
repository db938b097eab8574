/*
 * A preference that, when clicked, shows an AlertDialog supplied through the constructor or
 * setDialog.
 */
package com.garbelio.webcam.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * For opening an AlertDialog from a preference
 */
public class MyDialogPreference extends DialogPreference {

    public MyDialogPreference(Context context, AlertDialog dialog) {
        super(context, null);
        this.dialog = dialog;
    }

    @SuppressWarnings("unused")
    public MyDialogPreference(Context context, AttributeSet attrs) {
        // This constructor leaves dialog null, so setDialog must run before the first click, or
        // onClick throws a NullPointerException.
        super(context, attrs);
    }

    public final void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Overrides DialogPreference's click handling, so the dialog it would build itself is never
     * shown.
     */
    protected void onClick() {
        dialog.show();
    }

    AlertDialog dialog;
}
