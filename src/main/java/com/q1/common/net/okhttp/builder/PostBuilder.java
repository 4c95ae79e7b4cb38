/*
 * Builds a form-encoded OkHttp POST and wraps it in a RequestCall. The url and params setters only
 * store their values, and build reads both, so they may be called in any order before it.
 */
package com.q1.common.net.okhttp.builder;

import com.q1.common.net.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Builds a form-encoded POST; null values are left out of the form.
 */
public class PostBuilder {
    private String url;
    private Map<String, Object> params;

    public PostBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostBuilder params(Map<String, Object> params) {
        this.params = params;
        return this;
    }

    public RequestCall build() {
        FormBody.Builder form = new FormBody.Builder();
        // A null params map gives an empty form body rather than an error.
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    // Values are sent as their toString text, so the Integer 1001 becomes the
                    // field value "1001".
                    form.add(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        return new RequestCall(new Request.Builder().url(url).post(form.build()).build());
    }
}
