package com.quanozo.zarag.marfaaferenta;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends a POST through the app's one OkHttpClient. The call is asynchronous: the callback runs on
 * OkHttp's thread.
 */
public class NetworkPostRequest {

    public void run(String url, RequestBody body, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        LoginActivity.getInstance().getClient().newCall(request).enqueue(callback);
    }
}
