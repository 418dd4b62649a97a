/*
 * Handles the reply to the order-status POST that OrderRequest sends. A network failure shows a
 * toast on the UI thread and frees the back button. A non-empty reply is parsed as a JSON object,
 * its statuscode and status are read with empty strings as defaults, and an OrderResultRunnable
 * carrying them is posted to the PaymentManager's UI thread, where the screen and listener are
 * updated.
 */
package com.solmetia.payment;

import android.util.Log;
import android.widget.Toast;

import com.solmetia.config.AppConfig;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderCallback implements Callback {
    public final OrderRequest request;

    public OrderCallback(OrderRequest request) {
        this.request = request;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        // The Toast is shown on the UI thread, and paymentDone lets back leave, as no status came.
        request.manager.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(request.manager.context, "failed......", Toast.LENGTH_SHORT).show();
                request.manager.paymentDone = true;
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        // The body can be read only once, so it is kept in res for every check below.
        String res = response.body().string();
        if (AppConfig.DEBUG) {
            Log.e("success........", "success" + res);
        }

        // Bodies equal to "null", "" or "[]" lead to no screen update.
        if (!res.equals("null")) {

            if (!res.equals("") && !res.equals("[]")) {
                try {
                    JSONObject jsonObjectnew = new JSONObject(res);
                    final String orderStatus = jsonObjectnew.has("statuscode") ? jsonObjectnew.getString("statuscode") : "";
                    final String statusMsg = jsonObjectnew.has("status") ? jsonObjectnew.getString("status") : "";

                    // OkHttp runs this callback off the main thread, so the view changes are
                    // handed to runOnUiThread.
                    request.manager.runOnUiThread(new OrderResultRunnable(this, orderStatus, statusMsg));

                } catch (JSONException e) {
                    // A reply that is not a JSON object is reported like a failed request.
                    onFailure(call, new IOException(e));
                }
            }
        }
    }
}
