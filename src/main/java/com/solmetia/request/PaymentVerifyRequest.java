/*
 * A ServerRequest that adds nothing to the inherited send; getInstance builds a new object on
 * every call.
 */
package com.solmetia.request;

import android.content.Context;

public class PaymentVerifyRequest extends ServerRequest {

    private PaymentVerifyRequest(Context context) {
        super(context);
    }

    public static PaymentVerifyRequest getInstance(Context context) {
        return new PaymentVerifyRequest(context);
    }
}
