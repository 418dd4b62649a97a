/*
 * Dismiss listener for the pending-status dialog of OrderResultRunnable: after the base handling
 * it finishes the PaymentManager reached through the runnable's callback and request.
 */
package com.solmetia.payment;

import android.app.Dialog;

import com.solmetia.popupdialoglib.listener.DialogDismissListener;

public class OrderPendingDismiss extends DialogDismissListener {
    public final OrderResultRunnable runnable;

    public OrderPendingDismiss(OrderResultRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onDismiss(Dialog sDialog) {
        super.onDismiss(sDialog);
        runnable.callback.request.manager.finish();
    }
}
