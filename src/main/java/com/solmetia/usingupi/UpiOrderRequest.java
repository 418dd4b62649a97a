/*
 * A ServerRequest subclass with only a private constructor; getInstance makes a new one for each
 * caller, bound to the given Context.
 */
package com.solmetia.usingupi;

import android.content.Context;

import com.solmetia.request.ServerRequest;

public class UpiOrderRequest extends ServerRequest {

    private UpiOrderRequest(Context context) {
        super(context);
    }

    public static UpiOrderRequest getInstance(Context context) {
        return new UpiOrderRequest(context);
    }
}
