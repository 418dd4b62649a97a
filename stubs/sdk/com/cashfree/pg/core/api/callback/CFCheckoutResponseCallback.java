/*
 * STAND-IN for Cashfree's payment SDK, which no registry here serves: the callback its checkout
 * calls with the outcome of a payment.
 */
package com.cashfree.pg.core.api.callback;

import com.cashfree.pg.core.api.utils.CFErrorResponse;

public interface CFCheckoutResponseCallback {

    void onPaymentVerify(String orderId);

    void onPaymentFailure(CFErrorResponse cfErrorResponse, String orderId);
}
