package com.solmetia.payment;

import android.content.Context;
import android.content.Intent;

/**
 * How the app opens a payment: PaymentManager with the gateway mode, the order data and the amount.
 */
public class PaymentLauncher {
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_AMOUNT = "amount";

    /** Read by PaymentManager when it starts. */
    public static PaymentListener listener;

    public static void start(Context context, String mode, String data, String amount, PaymentListener paymentListener) {
        listener = paymentListener;
        context.startActivity(new Intent(context, PaymentManager.class)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_DATA, data)
                .putExtra(EXTRA_AMOUNT, amount));
    }
}
