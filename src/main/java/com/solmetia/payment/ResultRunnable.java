/*
 * Shows a Razorpay verification result on the PaymentManager screen, run on the UI thread after
 * ResultListener gets the reply. The result string picks the branch. SUCCESS hands result, message
 * and the listener's order id to the payment listener and finishes. PENDING and anything else show
 * a non-cancelable dialog whose dismiss listener finishes the activity. paymentDone is set at the
 * end of every branch.
 */
package com.solmetia.payment;

import android.graphics.Color;
import android.view.View;

import com.solmetia.config.AppConfig;
import com.solmetia.popupdialoglib.DialogBuilder;
import com.solmetia.popupdialoglib.DialogType;

public class ResultRunnable implements Runnable {
    public final ResultListener listener;
    public final String result;
    public final String message;

    public ResultRunnable(ResultListener listener, String result, String message) {
        this.listener = listener;
        this.result = result;
        this.message = message;
    }

    @Override
    public void run() {
        // The match is exact and case-sensitive, so an error text from the verify request falls to
        // the failure branch and becomes the dialog title.
        if (result.equals("SUCCESS")) {
            listener.manager.statusText.setText(result);
            listener.manager.statusText.setTextColor(Color.parseColor(AppConfig.COLOR_SUCCESS));
            listener.manager.progressBar.setVisibility(View.INVISIBLE);
            listener.manager.messageText.setText(message);

            // Without a payment listener the activity stays open on the SUCCESS screen until back
            // closes it.
            if (listener.manager.paymentListener != null) {
                listener.manager.paymentListener.onPaymentResult(result, message, listener.orderId, null);
                listener.manager.finish();
            }
        } else if (result.equals("PENDING")) {

            listener.manager.statusText.setText(result);
            listener.manager.statusText.setTextColor(Color.parseColor(AppConfig.COLOR_PENDING));
            listener.manager.progressBar.setVisibility(View.INVISIBLE);
            listener.manager.messageText.setText(message);
            // PENDING uses a SUCCESS-type dialog, and ResultPendingDismiss finishes the activity
            // when it is dismissed.
            DialogBuilder.with(listener.manager.context)
                    .setType(DialogType.SUCCESS)
                    .setTitle(result)
                    .setMessage(message)
                    .setCancelable(false)
                    .show(new ResultPendingDismiss(this));
        } else {
            listener.manager.statusText.setText(result);
            listener.manager.statusText.setTextColor(Color.parseColor(AppConfig.COLOR_FAILED));
            listener.manager.progressBar.setVisibility(View.INVISIBLE);
            listener.manager.messageText.setText(message);
            DialogBuilder.with(listener.manager.context)
                    .setType(DialogType.ALERT)
                    .setTitle(result)
                    .setMessage(message)
                    .setCancelable(false)
                    .show(new ResultFailedDismiss(this));
        }
        listener.manager.paymentDone = true;
    }
}
