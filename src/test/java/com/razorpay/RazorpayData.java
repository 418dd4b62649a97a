/*
 * Builds the PaymentData that a successful checkout would carry, signed the way the backend can
 * check it. The signature is HMAC-SHA256 over "orderId|paymentId", keyed with the StubBackend
 * secret chosen by type, in lowercase hex.
 */
package com.razorpay;

import backend.StubBackend;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The PaymentData that Razorpay's checkout hands to onPaymentSuccess, signed as Razorpay signs it. */
public class RazorpayData {

    public static PaymentData signed(String orderId, String paymentId, String type) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // type selects the secret, such as main or dmr in the tests. A type missing from the map
        // gives null, and getBytes then throws.
        mac.init(new SecretKeySpec(StubBackend.RAZORPAY_SECRETS.get(type).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder signature = new StringBuilder();
        for (byte b : mac.doFinal((orderId + "|" + paymentId).getBytes(StandardCharsets.UTF_8))) {
            // %02x writes each byte as two hex digits, so the 32-byte MAC becomes 64 characters.
            signature.append(String.format("%02x", b));
        }
        PaymentData data = new PaymentData();
        data.setOrderId(orderId);
        data.setPaymentId(paymentId);
        data.setSignature(signature.toString());
        return data;
    }
}
