/*
 * Gathers the parameters for a PATCH request with a JSON body. build hands them, with the
 * inherited url, tag, headers, id and progress listeners, to PatchJsonRequest, whose own build
 * yields the RequestCall.
 */
package com.q1.common.net.okhttp.builder;

import com.q1.common.net.okhttp.request.PatchJsonRequest;
import com.q1.common.net.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public class PatchJsonBuilder extends OkHttpRequestBuilder<PatchJsonBuilder> implements BuilderParams {

    @Override
    public PatchJsonBuilder params(final Map<String, Object> params) {
        // Keeps the caller's map itself, so a later addParams writes into that same map.
        this.params = params;
        return this;
    }

    @Override
    public PatchJsonBuilder addParams(final String key, final String val) {
        if (this.params == null) {
            // Created lazily so addParams works without a prior params call. LinkedHashMap keeps
            // the keys in insertion order in the serialized JSON.
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }

    @Override
    public RequestCall build() {
        return new PatchJsonRequest(url, tag, params, headers, id, upLoadListener, downloadListener).build();
    }
}
