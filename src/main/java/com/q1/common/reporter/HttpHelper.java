/*
 * Sends one report synchronously as a JSON POST and always turns the outcome into a ReportEntity.
 * The server's entity is returned only when the status is 200, the body is non-empty and the
 * parsed code is 1. Every other outcome, thrown exceptions included, becomes a FAIL entity with a
 * message.
 */
package com.q1.common.reporter;

import android.text.TextUtils;

import com.q1.common.lib.okhttp3.Call;
import com.q1.common.lib.okhttp3.Response;
import com.q1.common.reporter.entity.ReportEntity;
import com.q1.common.util.GsonUtils;
import com.q1.common.util.OkHttpUtils;

import java.net.UnknownHostException;
import java.util.HashMap;

public class HttpHelper {

    /**
     * 下面是对事件的直接上报
     * @param url
     * @param params
     */
    public static ReportEntity reportSync(String url, HashMap<String, Object> params){

        //===发出同步请求
        try {
            Call call = OkHttpUtils.postJson()
                    .url(url)
                    .params(params)
                    .build()
                    .call();
            // execute blocks the calling thread until the response arrives. On Android's main
            // thread, network calls like this are rejected by the platform.
            Response response = call.execute();
            String resBody = response.body().string();
            if(response.code() == 200 && !TextUtils.isEmpty(resBody)){
                ReportEntity entity = GsonUtils.toBean(resBody, ReportEntity.class);
                // A parsed entity whose code is not 1 is thrown away. It falls through to the
                // generic failure built from response.toString().
                if(entity != null && entity.getCode() == 1){
                    return entity;
                }
            }
            return new ReportEntity(ReportConstants.FAIL,"未知错误: " + response.toString());
        } catch (UnknownHostException e){
            e.printStackTrace();
            return new ReportEntity(ReportConstants.FAIL, "网络请求超时, " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return new ReportEntity(ReportConstants.FAIL, e.getMessage());
        }
    }
}
