package com.solmetia.payment;

/**
 * Told the final status of a payment that PaymentManager confirmed with the server.
 */
public interface PaymentListener {
    void onPaymentResult(String status, String message, String orderId, Object extra);
}
