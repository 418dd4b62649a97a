/*
 * Receives the Razorpay verify reply and posts a ResultRunnable with its result and message to the
 * manager's UI thread. It keeps the manager and the order id given to verifyPayment for that
 * runnable.
 */
package com.solmetia.payment;

import com.solmetia.listener.ResponseListener;

public class ResultListener implements ResponseListener {
    public final PaymentManager manager;
    public final String orderId;

    public ResultListener(PaymentManager manager, String orderId) {
        this.manager = manager;
        this.orderId = orderId;
    }

    @Override
    public void onResponse(String result, String message) {
        manager.runOnUiThread(new ResultRunnable(this, result, message));

    }

}
