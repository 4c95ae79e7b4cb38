/*
 * Estimates the server clock from one asynchronous MSyncTime request. The callback runs on
 * OkHttp's thread and writes a volatile offset, which currentTimeMillis reads on any thread. A
 * failed request, a non-200 reply, a code other than 1, a missing or non-positive result, or a
 * body that is not JSON leaves the offset as it was. That value is 0 before any successful sync.
 */
package com.q1.sdk.apm.utils;

import com.q1.common.util.OkHttpUtils;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.network.Router;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Server clock: startSync asks MSyncTime ({"code":1,"message":"ok","result":<millis>}) and keeps the
 * difference to the local clock. Without an answer the offset stays 0.
 */
public class TimeSync {
    private static final String TAG = "Q1SDK_APM_Time";
    private static volatile long offset = 0;

    public static void startSync() {
        Map<String, Object> params = new HashMap<>();
        // The local send time is passed as a request parameter. The offset itself is computed from
        // the local clock when the answer arrives.
        params.put("timestamp", System.currentTimeMillis());
        OkHttpUtils.post().url(Router.makeUrl(Router.Cmd.MSyncTime))
                .params(params)
                .build()
                .call()
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogUtils.w(TAG, "startSync() failed: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read before parsing so that a bad answer can be logged in
                        // full.
                        String body = response.body() == null ? "" : response.body().string();
                        try {
                            JSONObject json = new JSONObject(body);
                            long serverTime = json.optLong("result");
                            if (response.code() == 200 && json.optInt("code") == 1 && serverTime > 0) {
                                // Example: a server time of 1,000,500 against a local 1,000,000
                                // gives an offset of 500, so currentTimeMillis runs 500 ms ahead
                                // of the local clock.
                                offset = serverTime - System.currentTimeMillis();
                                LogUtils.i(TAG, "startSync() offset: " + offset);
                                return;
                            }
                        } catch (Exception e) {
                            // logged below
                        }
                        LogUtils.w(TAG, "startSync() bad answer, http " + response.code() + ": " + body);
                    }
                });
    }

    public static long currentTimeMillis() {
        // Works before any sync, since it just adds the current offset.
        return System.currentTimeMillis() + offset;
    }
}
