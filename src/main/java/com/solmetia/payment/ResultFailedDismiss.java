/*
 * Dismiss listener for the failure dialog of ResultRunnable: after the base handling it finishes
 * the PaymentManager reached through the runnable's ResultListener.
 */
package com.solmetia.payment;

import android.app.Dialog;

import com.solmetia.popupdialoglib.listener.DialogDismissListener;

public class ResultFailedDismiss extends DialogDismissListener {
    public final ResultRunnable runnable;

    public ResultFailedDismiss(ResultRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onDismiss(Dialog sDialog) {
        super.onDismiss(sDialog);
        runnable.listener.manager.finish();
    }
}
