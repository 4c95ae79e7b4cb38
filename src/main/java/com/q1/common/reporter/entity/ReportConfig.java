/*
 * Holds the reporter's settings: encryption, retry count and interval, black and white lists, the
 * server host, the debug flag, interceptors and report strategies. The nested ReportConfigBuilder
 * gathers these values and build copies them into a new ReportConfig through its setters. The
 * collections are passed by reference, not copied, so changes made through the builder afterwards
 * also show up in the built config.
 */
package com.q1.common.reporter.entity;

import com.q1.common.reporter.interceptor.ReportInterceptor;
import com.q1.common.reporter.strategy.ReportStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ReportConfig {

    /**上报数据加密的密钥（暗号）*/
    private String encryptionKey;
    /**上报数据是否加密*/
    private boolean isEncryption;
    /**是否重试上报*/
    private boolean isRetry;
    /**重试次数*/
    private int retryCount;
    /**多少毫秒重试一次*/
    private long retryIntervalMillis;
    /**是否启用黑名单*/
    private boolean isUsingBlack;
    /**是否启用白名单*/
    private boolean isUsingWhite;
    /**黑名单*/
    private HashSet<String> blackList;
    /**白名单*/
    private HashSet<String> whiteList;
    /**上报的服务器Host地址*/
    private String reportHostUrl;
    /**是否调试环境*/
    private boolean isDebug;
    /**拦截器*/
    private List<ReportInterceptor> interceptors;
    /**上报策略*/
    private HashSet<ReportStrategy> reportStrategies;

    public boolean isEncryption() {
        return isEncryption;
    }

    public void setEncryption(boolean encryption) {
        isEncryption = encryption;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public void setRetry(boolean retry) {
        isRetry = retry;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getRetryIntervalMillis() {
        return retryIntervalMillis;
    }

    public void setRetryIntervalMillis(long retryIntervalMillis) {
        this.retryIntervalMillis = retryIntervalMillis;
    }

    public boolean isUsingBlack() {
        return isUsingBlack;
    }

    public void setUsingBlack(boolean usingBlack) {
        isUsingBlack = usingBlack;
    }

    public boolean isUsingWhite() {
        return isUsingWhite;
    }

    public void setUsingWhite(boolean usingWhite) {
        isUsingWhite = usingWhite;
    }

    /**
     * Returns the stored set itself, so callers that add or remove names change this config
     * directly.
     */
    public HashSet<String> getBlackList() {
        return blackList;
    }

    public void setBlackList(HashSet<String> blackList) {
        this.blackList = blackList;
    }

    /**
     * Also the live set, with no copy taken.
     */
    public HashSet<String> getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(HashSet<String> whiteList) {
        this.whiteList = whiteList;
    }

    public String getReportHostUrl() {
        return reportHostUrl;
    }

    public void setReportHostUrl(String reportHostUrl) {
        this.reportHostUrl = reportHostUrl;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * The live list. Its order is the order in which interceptors were added.
     */
    public List<ReportInterceptor> getInterceptors() {
        return interceptors;
    }

    public void setInterceptors(List<ReportInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    /**
     * The live set. Being a HashSet, it holds each strategy once by equals and keeps no order.
     */
    public HashSet<ReportStrategy> getReportStrategies() {
        return reportStrategies;
    }

    public void setReportStrategies(HashSet<ReportStrategy> reportStrategies) {
        this.reportStrategies = reportStrategies;
    }

    /**
     * A fresh builder leaves retryCount and retryIntervalMillis at 0, every flag false, and
     * reportHostUrl and encryptionKey null, unless a setter is called.
     */
    public static final class ReportConfigBuilder{
        private boolean isEncryption;
        private String encryptionKey;
        private boolean isRetry;
        private int retryCount;
        private long retryIntervalMillis;
        private boolean isUsingBlack;
        private boolean isUsingWhite;
        private HashSet<String> blackList;
        private HashSet<String> whiteList;
        private String reportHostUrl;
        private boolean isDebug;
        private List<ReportInterceptor> interceptors;
        private HashSet<ReportStrategy> reportStrategies;

        /**
         * Empty collections are created up front so the add methods and the built config start
         * with non-null collections.
         */
        public ReportConfigBuilder() {
            this.blackList = new HashSet<>();
            this.whiteList = new HashSet<>();
            this.interceptors = new ArrayList<>();
            this.reportStrategies = new HashSet<>();
        }

        /**
         * The key is stored as given. Nothing here ties it to isEncryption, so encryption can be
         * switched on with a null key.
         */
        public ReportConfigBuilder encryptionKey(String encryptionKey) {
            this.encryptionKey = encryptionKey;
            return this;
        }

        public ReportConfigBuilder isEncryption(boolean isEncryption) {
            this.isEncryption = isEncryption;
            return this;
        }

        public ReportConfigBuilder isRetry(boolean isRetry) {
            this.isRetry = isRetry;
            return this;
        }

        /**
         * Stored as given; this builder does not range-check it.
         */
        public ReportConfigBuilder retryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        /**
         * Counted in milliseconds, so 3000 means three seconds.
         */
        public ReportConfigBuilder retryIntervalMillis(long retryIntervalMillis) {
            this.retryIntervalMillis = retryIntervalMillis;
            return this;
        }

        public ReportConfigBuilder isUsingBlack(boolean isUsingBlack) {
            this.isUsingBlack = isUsingBlack;
            return this;
        }

        public ReportConfigBuilder isUsingWhite(boolean isUsingWhite) {
            this.isUsingWhite = isUsingWhite;
            return this;
        }

        /**
         * Replaces the default set by reference. Passing null makes the built config's
         * getBlackList return null.
         */
        public ReportConfigBuilder blackList(HashSet<String> blackList) {
            this.blackList = blackList;
            return this;
        }

        /**
         * Same by-reference replacement as blackList, null included.
         */
        public ReportConfigBuilder whiteList(HashSet<String> whiteList) {
            this.whiteList = whiteList;
            return this;
        }

        public ReportConfigBuilder reportHostUrl(String reportHostUrl) {
            this.reportHostUrl = reportHostUrl;
            return this;
        }

        public ReportConfigBuilder isDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        /**
         * Replaces the default list with the caller's own list, which the builder and config then
         * share.
         */
        public ReportConfigBuilder interceptors(List<ReportInterceptor> interceptors) {
            this.interceptors = interceptors;
            return this;
        }

        /**
         * Needs a non-null list: the constructor provides one, but passing null to interceptors
         * first makes this call throw NullPointerException.
         */
        public ReportConfigBuilder addInterceptor(ReportInterceptor interceptor){
            interceptors.add(interceptor);
            return this;
        }

        public ReportConfigBuilder reportStrategies(HashSet<ReportStrategy> reportStrategies) {
            this.reportStrategies = reportStrategies;
            return this;
        }

        public ReportConfigBuilder addStrategies(ReportStrategy strategy){
            // Unlike addInterceptor, this recreates the set when reportStrategies(null) was called
            // earlier.
            if(reportStrategies == null)reportStrategies = new HashSet<>();
            // Adding a strategy that equals one already present leaves the set unchanged.
            reportStrategies.add(strategy);
            return this;
        }

        /**
         * Each call creates a new ReportConfig. All built configs share the builder's collection
         * objects, so an add after build reaches every one of them.
         */
        public ReportConfig build(){

            ReportConfig config = new ReportConfig();
            config.setRetryCount(retryCount);
            config.setRetryIntervalMillis(retryIntervalMillis);
            config.setBlackList(blackList);
            config.setWhiteList(whiteList);
            config.setReportHostUrl(reportHostUrl);
            config.setInterceptors(interceptors);
            config.setRetry(isRetry);
            config.setReportStrategies(reportStrategies);
            config.setDebug(isDebug);
            config.setUsingWhite(isUsingWhite);
            config.setUsingBlack(isUsingBlack);

            //===配置安全相关
            config.setEncryption(isEncryption);
            // Encryption settings are copied last, but the order has no effect because the setters
            // are independent.
            config.setEncryptionKey(encryptionKey);

            return config;
        }
    }
}
