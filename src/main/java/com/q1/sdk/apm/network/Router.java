/*
 * Chooses the base address for each backend command and joins it with the command's path. getHost
 * decides by command group, by the isOverSea and innerReportUrl values held in ReportDataManager,
 * and by whether the APK is a debug build. makeUrl appends the Cmd path, and HttpHelper builds
 * request URLs through it. The release address for the log-upload commands, when isOverSea is
 * false, is built from the stored domain value.
 */
package com.q1.sdk.apm.network;

import android.text.TextUtils;
import android.util.Log;

import com.q1.sdk.apm.base.Q1InitProvider;
import com.q1.sdk.apm.report.ReportDataManager;

public class Router {
    private static final String HOST_APPDATA_EA = "https://appdata-ea.example/api/";
    private static final String HOST_APPDATA_DEBUG = "http://appdata.debug.example:800/api/";
    private static final String HOST_APPPAYCONFIRM_DEBUG = "http://paycheckapi.debug.example:800/api/";//调试服域名
    private static final String HOST_APPPAYCONFIRM_EA = "https://paycheck-ea.example/api/";//体验服域名

    private static final String HOST_SDK_API_DEBUG = "http://sdkapi.debug.example:800/api/sdk/v2/";
    private static final String HOST_LOGIN_DEBUG = "http://login.debug.example:800/mapi.asmx/";//调试服域名
    private static final String HOST_REGISTER_DEBUG = "http://passport.debug.example:800/mapi.asmx/";//调试服域名
    private static final String HOST_ORDER_DEBUG = "http://pay.debug.example:800/payment/";

    // 海外SDK调试服
    private static final String HOST_SDK_API_OVERSEAS = "http://sdk-overseas-api.dev.example/api/overseas/sdk/v2/";

    private static final String HOST_LOGIN_EA = "https://login-ea.example/mapi.asmx/";//体验服域名
    private static final String HOST_REGISTER_EA = "https://passport-ea.example/mapi.asmx/";//体验服域名
    private static final String HOST_ORDER_EA = "https://p-m-ea.example/payment/";//体验服域名

    //海外sdkapi 体验服
    private static final String HOST_SDK_API_OVERSEAS_EA = "https://sdkapi-ea.example/api/overseas/sdk/v2/";
    private static final String HOST_SDK_API_EA = "https://sdkapi.example/api/sdk/v2/";
    private static final String HOST_SDK_API_TIME_SYNC = "https://sdkapi.example/api/sdk/v2/accounts/date";

    /**
     * Returns the domain value held in ReportDataManager as text; getHostSdkApiRelease builds the
     * release address from it.
     */
    public static String getDomain() {
        Object domain = ReportDataManager.getInstance().getData("domain");
        return domain.toString();
    }

    /**
     * When no domain is stored this returns an empty string, so makeUrl then yields only the
     * command path, such as "apm/task".
     */
    private static String getHostSdkApiRelease() {
        String domain = getDomain();
        if (TextUtils.isEmpty(domain)) {
            return "";
        }
        String url = "https://sdkapi." + domain + "/api/sdk/v2/";
        Log.i("Q1ApmSdk", "url: " + url);
        return url;
    }

    /**
     * Each path is what makeUrl appends to the host chosen by getHost. Constants not named in
     * getHost's cases share the default host.
     */
    public enum Cmd {
        LOGIN("MUserLogOnV2"),
        CHECK_BIND("MCheckUserV2"),//检查用户是否登录
        LOG_START("AppLog/AddAppStartLog"),
        LOG_LOGIN("AppLog/AddAppLoginLog"),
        LOG_USER_LEVEL("AppLog/AddAppUserLevelLog"),
        LOG_PAYMENT("AddAppPayLog"),
        CONFIG("MGetConfigData"),
        MOpenUserLogOn("MOpenUserLogOn"), //三方登录乐观版
        OrderAddUrl("MOrderAdd"), //订单生成
        GenerateUrl("Catappult/GenerateUrl"),
        AppSdkCodeSet("AppLog/AppSdkCodeSet"),
        MGJUserLogOn("MGJUserLogOn"), //游戏机三方登录乐观版
        GoogleOrderConfirm("GooglePlay/PayOrderConfirm"),
        SubOrderConfirm("GooglePlay/SubOrderConfirm"),
        OneStoreOrderConfirm("OneStore/PayOrderConfirm"),
        AmazonOrderConfirm("Amazon/PayOrderConfirm"),
        HuaWeiOrderConfirm("HuaWei/PayOrderConfirm"),
        MGJUserBind("MGJUserBindMuti"),//用户绑定
        MRefreshToken("MRefreshToken"),//token过期，刷新token
        MSyncTime("getservertime"),//同步时间
        QueryLogUploadTask("apm/task"), // 查询Log上传的任务
        AddUploadRecord("apm/upload"), // 添加Log上传的记录
        UpdateTaskStatus("apm/status"); // 更新Log上传的任务状态

        private String path;

        private Cmd(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    public static String makeUrl(Cmd cmd) {
        String host = getHost(cmd);
        // The domestic time-sync address is a whole endpoint, with no command path after it.
        if (HOST_SDK_API_TIME_SYNC.equals(host)) {
            return host;
        }
        // For example, LOGIN in a debug build gives HOST_REGISTER_DEBUG followed by
        // "MUserLogOnV2".
        return host + cmd.getPath();
    }

    public static String getHost(Cmd cmd) {
        String isOverseas = "isOverSea";
        boolean isOwnOverSea = true;
        switch (cmd) {
            // For app-log commands with isOverSea true, the host is the appdata host, debug or EA
            // by build type. Otherwise the host is the stored innerReportUrl value rather than a
            // fixed constant.
            case LOG_START:
            case LOG_LOGIN:
            case LOG_USER_LEVEL:
            case LOG_PAYMENT:
            case AppSdkCodeSet:
                isOwnOverSea = (boolean) ReportDataManager.getInstance().getData(isOverseas);
                if (isOwnOverSea) {
                    if (isDebugMode()) {
                        return HOST_APPDATA_DEBUG;
                    }
                    return HOST_APPDATA_EA;
                }
                return (String) ReportDataManager.getInstance().getData("innerReportUrl");
            // For log-upload task commands, a debug build picks the overseas dev host or the debug
            // SDK API host. A release build picks the overseas EA host or the domain-based
            // address.
            case QueryLogUploadTask:
            case AddUploadRecord:
            case UpdateTaskStatus:
                if (isDebugMode()) {
                    isOwnOverSea = (boolean) ReportDataManager.getInstance().getData(isOverseas);
                    if (isOwnOverSea) {
                        return HOST_SDK_API_OVERSEAS;
                    }
                    return HOST_SDK_API_DEBUG;
                }
                isOwnOverSea = (boolean) ReportDataManager.getInstance().getData(isOverseas);
                if (isOwnOverSea) {
                    return HOST_SDK_API_OVERSEAS_EA;
                }
                return getHostSdkApiRelease();
            // For time sync with isOverSea true, the appdata hosts are used as for app logs.
            // Otherwise the fixed time-sync endpoint is used, which makeUrl returns without
            // appending "getservertime".
            case MSyncTime: //同步时间
                isOwnOverSea = (boolean) ReportDataManager.getInstance().getData(isOverseas);
                if (isOwnOverSea) {
                    if (isDebugMode()) {
                        return HOST_APPDATA_DEBUG;
                    }
                    return HOST_APPDATA_EA;
                }
                return HOST_SDK_API_TIME_SYNC;
            // All other commands, such as LOGIN, CONFIG and the store order confirmations, go to
            // the passport host, debug or EA by build type, whatever isOverSea holds.
            default:
                if (isDebugMode()) {
                    return HOST_REGISTER_DEBUG;
                } else {
                    return HOST_REGISTER_EA;
                }
        }
    }

    private static boolean isDebugMode() {
        return Q1InitProvider.isApkInDebug();
    }
}
