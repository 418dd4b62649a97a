/*
 * STAND-IN for Cashfree's payment SDK, which no registry here serves: the error that its checkout
 * hands to onPaymentFailure.
 */
package com.cashfree.pg.core.api.utils;

public class CFErrorResponse {
    private final String message;
    private final String description;

    public CFErrorResponse(String message, String description) {
        this.message = message;
        this.description = description;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }
}
