/*
 * Runnable, started on a new thread by PaymentManager.onPaymentVerify, that asks the server for
 * the status of one order. It builds a JSON body holding only orderId and logs it in debug builds.
 * It then enqueues a POST whose reply OrderCallback handles, with this request as its link back to
 * the manager.
 */
package com.solmetia.payment;

import android.util.Log;

import com.solmetia.config.AppConfig;
import com.solmetia.utils.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderRequest implements Runnable {
    public final PaymentManager manager;
    public final String orderId;

    public OrderRequest(PaymentManager manager, String orderId) {
        this.manager = manager;
        this.orderId = orderId;
    }

    @Override
    public void run() {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("orderId", orderId);
        } catch (JSONException e) {
            e.fillInStackTrace();
        }
        if (AppConfig.DEBUG) {
            Log.e("map : ", parameters.toString());
        }

        // callbackUrl passes through resolveUrl, and keeps the default endpoint when the order
        // response had no "callback".
        ApiClient.getInstance().post(
                manager.appSession.resolveUrl(manager.callbackUrl),
                parameters.toString()
        ).enqueue(new OrderCallback(this));
    }
}
