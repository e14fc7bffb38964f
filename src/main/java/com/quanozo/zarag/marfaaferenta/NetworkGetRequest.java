package com.quanozo.zarag.marfaaferenta;

import okhttp3.Callback;
import okhttp3.Request;

/**
 * Sends a GET through the app's one OkHttpClient. The call is asynchronous: the callback runs on
 * OkHttp's thread.
 */
public class NetworkGetRequest {

    public void run(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        LoginActivity.getInstance().getClient().newCall(request).enqueue(callback);
    }
}
