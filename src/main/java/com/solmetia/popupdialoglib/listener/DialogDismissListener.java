package com.solmetia.popupdialoglib.listener;

import android.app.Dialog;

/**
 * Called when the user presses a dialog's button. The default closes the dialog; subclasses call
 * super.onDismiss and then act.
 */
public abstract class DialogDismissListener {

    public void onDismiss(Dialog dialog) {
        dialog.dismiss();
    }
}
