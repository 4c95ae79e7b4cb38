/*
 * Turns the parameter map into a JSON string with Gson when the request is constructed. That
 * string is sent as the body of a PATCH request with content type application/json.
 * buildRequestBody and buildRequest supply the body and the HTTP method to the OkHttpRequest base
 * class.
 */
package com.q1.common.net.okhttp.request;

import com.google.gson.Gson;
import com.q1.common.error.ErrorMessage;
import com.q1.common.error.Q1BaseError;
import com.q1.common.lib.okhttp3.MediaType;
import com.q1.common.lib.okhttp3.Request;
import com.q1.common.lib.okhttp3.RequestBody;
import com.q1.common.net.okhttp.body.ProgressListener;

import java.util.Map;

public class PatchJsonRequest extends OkHttpRequest {

    private static MediaType MEDIA_TYPE_PLAIN = MediaType.parse("application/json");


    /**
     * The empty default means null params give an empty body rather than the text null.
     */
    private String content = "";
    private MediaType mediaType;

    public PatchJsonRequest(String url, Object tag, Map<String, Object> params, Map<String, Object> headers, int id, ProgressListener upLoadListener,ProgressListener downloadListener) {
        super(url, tag, params, headers, id, upLoadListener,downloadListener);

        if(params != null){
            // A map such as {a=1, b=x} serializes to a JSON object like {"a":1,"b":"x"}.
            content = new Gson().toJson(params);
        }

        if (content == null) {
            throw new Q1BaseError("the content can not be null !", ErrorMessage.NET_ERROR);
        }

        // mediaType has no other assignment in this class, so the body is always labelled
        // application/json.
        if (mediaType == null) {
            mediaType = MEDIA_TYPE_PLAIN;
        }
    }

    @Override
    protected RequestBody buildRequestBody() {
        return RequestBody.create(mediaType, content);
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        // builder is inherited from OkHttpRequest. patch sets both the method and the body on it.
        return builder.patch(requestBody).build();
    }

}
