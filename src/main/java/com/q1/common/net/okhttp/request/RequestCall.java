package com.q1.common.net.okhttp.request;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * A built request, ready to be called on the shared client.
 */
public class RequestCall {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    public Call call() {
        return CLIENT.newCall(request);
    }
}
