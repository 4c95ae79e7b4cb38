/*
 * Default ReportCallback that only logs the result. The log carries the request's action, or
 * "null" when the action is empty.
 */
package com.q1.common.reporter.callback;

import android.text.TextUtils;

import com.q1.common.reporter.core.ReportCall;
import com.q1.common.reporter.entity.ReportResponse;
import com.q1.common.util.CommLogUtils;

public class DefaultReportCallback implements ReportCallback {

    @Override
    public void onSuccess(ReportCall call, ReportResponse response) {
        // On success the action is read from the request held by the response.
        String action = response.getRequest().getAction();
        CommLogUtils.i(String.format("默认上报回调, [ %s ] 提交成功, result = ",
                TextUtils.isEmpty(action) ? "null" : action) + response.toString());
    }

    @Override
    public void onFailed(ReportCall call, RuntimeException e) {
        // On failure there is no response, so the action comes from the call's request. The log
        // shows only the exception's message.
        String action = call.getRequest().getAction();
        CommLogUtils.e(String.format("默认上报回调, [ %s ] 提交失败, result = ",
                TextUtils.isEmpty(action) ? "null" : action ) + e.getMessage());
    }
}
