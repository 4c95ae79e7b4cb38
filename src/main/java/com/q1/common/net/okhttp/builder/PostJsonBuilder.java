/*
 * Gathers the parameters for a POST request with a JSON body. build passes them, with the
 * inherited url, tag, headers, id and listeners, to PostJsonRequest to produce the RequestCall.
 */
package com.q1.common.net.okhttp.builder;

import com.q1.common.net.okhttp.request.PostJsonRequest;
import com.q1.common.net.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public class PostJsonBuilder extends OkHttpRequestBuilder<PostJsonBuilder> implements BuilderParams {

    @Override
    public PostJsonBuilder params(final Map<String,Object> params) {
        // Keeps the caller's map by reference, so later addParams calls also change it.
        this.params = params;
        return this;
    }

    @Override
    public PostJsonBuilder addParams(final String key, final String val) {
        if (this.params == null) {
            // Lazy creation lets addParams be used alone. Insertion order carries through to the
            // JSON text.
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }

    @Override
    public RequestCall build() {
        return new PostJsonRequest(url, tag, params, headers, id, upLoadListener, downloadListener).build();
    }
}
