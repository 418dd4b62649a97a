package com.solmetia.request;

import android.content.Context;
import android.os.Handler;

import com.solmetia.listener.ResponseListener;
import com.solmetia.utils.ApiClient;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Posts a request's params as JSON and hands the server's {"statuscode": result, "status": message}
 * to the listener on the main thread. A call that fails, or an answer that is not of that form,
 * reaches the listener as the result "ERROR" with the reason as its message.
 */
public class ServerRequest {
    public static final String ERROR = "ERROR";

    private final Handler mainHandler;

    protected ServerRequest(Context context) {
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public void send(final ResponseListener listener, String url, Map<String, String> params) {
        ApiClient.getInstance().post(url, new JSONObject(params).toString()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(listener, ERROR, "Unable to reach the server: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject answer = new JSONObject(response.body().string());
                    deliver(listener, answer.getString("statuscode"), answer.getString("status"));
                } catch (Exception e) {
                    deliver(listener, ERROR, "Invalid server response (HTTP " + response.code() + ")");
                }
            }
        });
    }

    private void deliver(final ResponseListener listener, final String result, final String message) {
        mainHandler.post(() -> listener.onResponse(result, message));
    }
}
