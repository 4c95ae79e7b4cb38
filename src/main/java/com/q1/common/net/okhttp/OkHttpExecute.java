/*
 * Adapts the IExecute interface onto the OkHttpUtils request builders. execute turns the method
 * string into an OkHttp Call through getRequest, then enqueues it asynchronously. It reports
 * through CallbackHelper: start first, then success or failure, then finish. A 200 response body
 * is parsed by the parser held by HttpHelper.getInstance(). Any other status becomes a failure
 * that carries the status code and the body text.
 */
package com.q1.common.net.okhttp;

import android.text.TextUtils;

import com.q1.common.error.ErrorMessage;
import com.q1.common.error.Q1BaseError;
import com.q1.common.lib.okhttp3.Call;
import com.q1.common.lib.okhttp3.Callback;
import com.q1.common.lib.okhttp3.Response;
import com.q1.common.lib.okhttp3.ResponseBody;
import com.q1.common.net.HttpHelper;
import com.q1.common.net.callback.ResponseCallback;
import com.q1.common.net.httpconnection.IExecute;
import com.q1.common.net.httpconnection.helper.CallbackHelper;
import com.q1.common.util.OkHttpUtils;

import java.io.IOException;
import java.util.Map;

/**
 * @describe 使用okhttp实现http请求，适配到HttpConnection
 **/
@Deprecated
public class OkHttpExecute implements IExecute {

    @Override
    public <T> void execute(String method, String url, Map<String, Object> params, Map<String, Object> headers, final ResponseCallback<T> callback) {
        // Matching in getRequest is exact and case-sensitive, so "GET", "Post" or a null method
        // all come back as null.
        Call call = getRequest(method, url, params, headers);
        if (call == null) {
            // Thrown on the caller's thread before dispatchStart, so for an unknown method the
            // callback receives no start or finish at all.
            throw new Q1BaseError("call cannot be found, please check method string is null.", ErrorMessage.NET_ERROR);
        }

        // Start is dispatched before enqueue so that it precedes any failure, success or finish
        // dispatched from the OkHttp callback.
        CallbackHelper.dispatchStart(callback);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if(e != null){
                    // An exception with an empty message is swapped for a generic one. The code -1
                    // marks a failure where no HTTP status exists.
                    if (!TextUtils.isEmpty(e.getMessage())) {
                        CallbackHelper.dispatchFailure(callback,-1, e);
                    } else {
                        CallbackHelper.dispatchFailure(callback,-1, new Exception("request onFailure"));
                    }
                }
                CallbackHelper.dispatchFinish(callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only exactly 200 counts as success. A 201 or 204 takes the failure branch with
                // its body as the message.
                if (response.code() == 200) {
                    T result;
                    try {
                        String data = response.body().string();
                        // The parser receives the raw body text and the callback. The cast to T is
                        // unchecked, so a result of the wrong type only fails where the caller
                        // uses it.
                        result = (T) HttpHelper.getInstance().getParser().parse(data, callback);
                    } catch (Exception e) {
                        // A body that cannot be read or parsed is a failure with no HTTP status.
                        CallbackHelper.dispatchFailure(callback, -1, e);
                        CallbackHelper.dispatchFinish(callback);
                        // Returning here keeps success from following the failure and keeps finish
                        // from being dispatched twice.
                        return;
                    }
                    CallbackHelper.dispatchSuccess(callback, result);
                } else {
                    String err = "";
                    ResponseBody body = response.body();
                    if (body != null) {
                        // The body text becomes the exception message. Without a body the message
                        // stays the empty string.
                        err = response.body().string();
                    }
                    CallbackHelper.dispatchFailure(callback,response.code(), new Exception(err));
                }
                CallbackHelper.dispatchFinish(callback);
            }
        });
    }


    /**
     * Chooses one of five OkHttpUtils builders by method name, and each gets the same url, params
     * and headers.
     */
    private Call getRequest(String method, String url, Map<String, Object> params, Map<String, Object> headers) {

        if ("get".equals(method)) {
            return OkHttpUtils.get().url(url).params(params).headers(headers).build().call();
        }

        if ("post".equals(method)) {
            return OkHttpUtils.post().url(url).params(params).headers(headers).build().call();
        }

        if ("postJson".equals(method)) {
            return OkHttpUtils.postJson().url(url).params(params).headers(headers).build().call();
        }

        if ("patch".equals(method)) {
            return OkHttpUtils.patch().url(url).params(params).headers(headers).build().call();
        }

        if ("patchJson".equals(method)) {
            return OkHttpUtils.patchJson().url(url).params(params).headers(headers).build().call();
        }

        // A null here makes execute throw Q1BaseError.
        return null;

    }

}
