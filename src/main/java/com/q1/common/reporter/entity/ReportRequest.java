/*
 * Describes one report event. Its Builder collects the action, the request parameters, two
 * extension maps and the target set. build requires a non-empty action and at least one target.
 * The private constructor stamps the creation time in seconds. Either newCall wraps the request in
 * a ReportCall.
 */
package com.q1.common.reporter.entity;

import android.text.TextUtils;

import com.q1.common.reporter.ReportTarget;
import com.q1.common.reporter.core.ReportCall;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ReportRequest {

    //============================= 基础属性 ===============================
    /**提交第几次重试，默认都是 retryCount = 0 次*/
    private int retryCount = 0;
    /**提交动作类型*/
    private final String action;
    /**提交时间（秒）*/
    private final String createTime;
    /**请求参数*/
    private final HashMap<String, Object> paramsMaps;
    /**自定义扩展字段：位于params之外*/
    private final HashMap<String, Object> requestExtMaps;
    /**上报扩展字段：位于params内部*/
    private final HashMap<String, Object> reportExtMaps;
    /**上报目标*/
    private final HashSet<ReportTarget> reportTargets;

    //=============================== 必要Set和Get =============================
    public int getRetryCount() {
        // retryCount is the only non-final field. It starts at 0 and is changed through
        // setRetryCount.
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getAction() {
        return action;
    }

    public String getCreateTime() {
        return createTime;
    }

    public HashMap<String, Object> getParamsMaps() {
        return paramsMaps;
    }

    public HashMap<String, Object> getReportExtMaps() {
        return reportExtMaps;
    }

    public HashSet<ReportTarget> getReportTargets() {
        return reportTargets;
    }

    public HashMap<String, Object> getRequestExtMaps() {
        return requestExtMaps;
    }

    private ReportRequest(Builder builder){
        //===请求类型和时间
        this.action = builder.action;
        // Whole seconds since the epoch as text: 1700000000123 ms becomes "1700000000".
        this.createTime = String.valueOf(System.currentTimeMillis()/1000);

        //===传递给后台的参数和扩展值
        this.paramsMaps = builder.paramsMaps;
        // The maps and the set are taken from the builder by reference. Builder calls made after
        // build still change this request.
        this.reportExtMaps = builder.reportExtMaps;

        //===上报给哪些渠道和扩展值
        this.reportTargets = builder.reportTargets;
        // Request extensions sit beside params, while report extensions, per the field comments,
        // go inside params.
        this.requestExtMaps = builder.requestExtMaps;
    }

    public ReportCall newCall(){
        // Wraps this existing request without running the Builder's checks again.
        return new ReportCall(this);
    }

    public static final class Builder {

        private String action;
        private HashMap<String, Object> paramsMaps;
        private HashMap<String, Object> reportExtMaps;
        private HashSet<ReportTarget> reportTargets;
        private HashMap<String, Object> requestExtMaps;

        /**
         * Every collection starts non-null, so the put, putAll, add and addAll calls below need no
         * null checks.
         */
        public Builder(){
            paramsMaps = new HashMap<>();
            reportExtMaps = new HashMap<>();
            reportTargets = new HashSet<>();
            requestExtMaps = new HashMap<>();
        }

        /**
         * 设置上报动作类型
         * @param action
         * @return
         */
        public Builder action(String action){
            this.action = action;
            return this;
        }

        /**设置参数*/
        public Builder params(String key, Object val){
            // A repeated key keeps only the last value.
            paramsMaps.put(key, val);
            return this;
        }

        /**设置参数*/
        public Builder params(Map<String, Object> params){
            // putAll overwrites values for keys already present, and a null map throws
            // NullPointerException.
            paramsMaps.putAll(params);
            return this;
        }

        /**设置在请求参数外（和params同级）的扩展字段*/
        public Builder requestExt(String key, Object val){
            requestExtMaps.put(key, val);
            return this;
        }

        /**设置在请求参数外（和params同级）的扩展字段*/
        public Builder requestExt(Map<String, Object> ext){
            // Same overwrite rule as params, but applied to the map kept beside params.
            requestExtMaps.putAll(ext);
            return this;
        }

        /**设置在params参数里面的扩展字段*/
        public Builder reportExt(String key, Object val){
            reportExtMaps.put(key, val);
            return this;
        }

        /**设置在params参数里面的扩展字段*/
        public Builder reportExt(Map<String, Object> ext){
            // Same overwrite rule, applied to the map kept inside params.
            reportExtMaps.putAll(ext);
            return this;
        }

        /**设置需要上报给哪些渠道统计*/
        public Builder target(ReportTarget target){
            // The HashSet ignores a target equal to one already added.
            reportTargets.add(target);
            return this;
        }

        /**设置需要上报给哪些渠道统计*/
        public Builder target(HashSet<ReportTarget> listSet){
            reportTargets.addAll(listSet);
            return this;
        }

        public ReportRequest build(){
            // An empty or null action is rejected. Empty params are allowed.
            if(TextUtils.isEmpty(action)){
                throw new RuntimeException("build ReportRequest failed,paramsMaps is null.");
            }
            // At least one target must have been added through target.
            if(reportTargets == null || reportTargets.size() == 0){
                throw new RuntimeException("build ReportRequest failed,reportTargets is null.");
            }
            return new ReportRequest(this);
        }

        public ReportCall newCall(){
            // Runs build first, so the same checks throw before any ReportCall exists.
            return new ReportCall(build());
        }
    }
}
