/*
 * A ServerRequest with no behaviour of its own; getInstance returns a new object on every call.
 */
package com.solmetia.request;

import android.content.Context;

public class LoadMoneyRequest extends ServerRequest {

    private LoadMoneyRequest(Context context) {
        super(context);
    }

    public static LoadMoneyRequest getInstance(Context context) {
        return new LoadMoneyRequest(context);
    }
}
