/*
 * Dismiss listener for the pending dialog of ResultRunnable: after the base handling it finishes
 * the PaymentManager reached through the runnable's ResultListener.
 */
package com.solmetia.payment;

import android.app.Dialog;

import com.solmetia.popupdialoglib.listener.DialogDismissListener;

public class ResultPendingDismiss extends DialogDismissListener {
    public final ResultRunnable runnable;

    public ResultPendingDismiss(ResultRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onDismiss(Dialog sDialog) {
        super.onDismiss(sDialog);
        runnable.listener.manager.finish();
    }
}
