/*
 * Applies one order-status reply to the PaymentManager screen on the UI thread. The statuscode
 * picks one of three branches. SUCCESS colours the status, hides the progress bar and hands the
 * result to the payment listener before finishing. PENDING and any other code show a
 * non-cancelable dialog whose dismiss listener finishes the activity. Every branch ends by setting
 * paymentDone so the back button can close the screen.
 */
package com.solmetia.payment;

import android.graphics.Color;
import android.view.View;

import com.solmetia.config.AppConfig;
import com.solmetia.popupdialoglib.DialogBuilder;
import com.solmetia.popupdialoglib.DialogType;

public class OrderResultRunnable implements Runnable {
    public final OrderCallback callback;
    public final String orderStatus;
    public final String statusMsg;

    public OrderResultRunnable(OrderCallback callback, String orderStatus, String statusMsg) {
        this.callback = callback;
        this.orderStatus = orderStatus;
        this.statusMsg = statusMsg;
    }

    @Override
    public void run() {
        // The match is exact and case-sensitive, so a code such as "success" falls to the failure
        // branch.
        if (orderStatus.equals("SUCCESS")) {
            callback.request.manager.statusText.setText(orderStatus);
            callback.request.manager.statusText.setTextColor(Color.parseColor(AppConfig.COLOR_SUCCESS));
            callback.request.manager.progressBar.setVisibility(View.INVISIBLE);
            callback.request.manager.messageText.setText(statusMsg);

            // With no listener the activity stays open on the SUCCESS screen, and back can still
            // close it because paymentDone is set below.
            if (callback.request.manager.paymentListener != null) {
                callback.request.manager.paymentListener.onPaymentResult(orderStatus, statusMsg, callback.request.orderId, null);
                callback.request.manager.finish();
            }
        } else if (orderStatus.equals("PENDING")) {
            callback.request.manager.statusText.setText(orderStatus);
            callback.request.manager.statusText.setTextColor(Color.parseColor(AppConfig.COLOR_PENDING));
            callback.request.manager.progressBar.setVisibility(View.INVISIBLE);
            callback.request.manager.messageText.setText(statusMsg);
            // A pending status gets a SUCCESS-type dialog, and OrderPendingDismiss finishes the
            // activity once it is dismissed.
            DialogBuilder.with(callback.request.manager.context)
                    .setType(DialogType.SUCCESS)
                    .setTitle(orderStatus)
                    .setMessage(statusMsg)
                    .setCancelable(false)
                    .show(new OrderPendingDismiss(this));
        } else {
            // Any other code, including the empty string used when statuscode was absent, is shown
            // as a failure with the code itself as the dialog title.
            callback.request.manager.statusText.setText(orderStatus);
            callback.request.manager.statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
            callback.request.manager.progressBar.setVisibility(View.INVISIBLE);
            callback.request.manager.messageText.setText(statusMsg);
            DialogBuilder.with(callback.request.manager.context)
                    .setType(DialogType.ALERT)
                    .setTitle(orderStatus)
                    .setMessage(statusMsg)
                    .setCancelable(false)
                    .show(new OrderFailedDismiss(this));
        }
        callback.request.manager.paymentDone = true;
    }
}
