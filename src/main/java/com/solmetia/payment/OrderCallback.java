package com.solmetia.payment;

import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.solmetia.config.AppConfig;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the status reply on OkHttp's background thread and posts the result to the UI thread.
 */
public class OrderCallback implements Callback {
    public final OrderRequest request;

    public OrderCallback(OrderRequest request) {
        this.request = request;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        // Looper.prepare gives this thread a queue so a Toast can be created here, and loop keeps
        // that queue running.
        Looper.prepare();
        Toast.makeText(request.manager.context, "failed......", Toast.LENGTH_SHORT).show();
        Looper.loop();
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        Looper.prepare();
        String res = response.body().string();
        if (AppConfig.DEBUG) {
            Log.e("success........", "success" + res);
        }

        // Bodies of "null", "" or "[]" change nothing, and the screen stays at please_wait.
        if (!res.equals("null")) {

            if (!res.equals("") && !res.equals("[]")) {
                try {
                    JSONObject jsonObjectnew = new JSONObject(res);
                    final String orderStatus = jsonObjectnew.has("statuscode") ? jsonObjectnew.getString("statuscode") : "";
                    final String statusMsg = jsonObjectnew.has("status") ? jsonObjectnew.getString("status") : "";

                    request.manager.runOnUiThread(new OrderResultRunnable(this, orderStatus, statusMsg));

                    // Keeps the loop prepared above running after the result is posted.
                    Looper.loop();

                } catch (JSONException e) {
                    e.fillInStackTrace();
                }
            }
        }
    }
}
