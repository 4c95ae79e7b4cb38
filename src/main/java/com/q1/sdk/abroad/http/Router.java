/*
 * Builds request URLs by choosing a host base for each API command, by command group and by debug
 * or release mode, then appending the command's relative path. The mode is read once from
 * MetaUtils when the class is initialized. Every getHost branch uses it, so all commands switch
 * environment together.
 */
package com.q1.sdk.abroad.http;

import com.q1.sdk.abroad.util.MetaUtils;

public class Router {

    /**
     * Public prefixes that end in a token query parameter, so callers append the account token
     * directly.
     */
    public static final String ACCOUNT_CANCEL_LINK_DEBUG = "http://www.dev.vendor.example/h5/logout.html?token=";
    public static final String ACCOUNT_CANCEL_LINK_EA = "https://login-ea.vendor.example/h5/logout.html?token=";

    private static final String HOST_LOGIN_DEBUG = "http://login.test.vendor.example:800/mapi.asmx/";
    private static final String HOST_APPDATA_DEBUG = "http://appdata.test.vendor.example:800/api/";
    private static final String HOST_REGISTER_DEBUG = "http://passport.test.vendor.example:800/mapi.asmx/";
    private static final String HOST_APPPAYCONFIRM_DEBUG = "http://api-paycheck.test.vendor.example:800/api/";
    private static final String HOST_ORDER_DEBUG = "http://pay.test.vendor.example:800/payment/";
    private static final String HOST_V2_DEBUG = "http://sdk-overseas-api.dev.vendor.example/";

    private static final String HOST_LOGIN_EA = "https://login-ea.vendor.example/mapi.asmx/";
    private static final String HOST_APPDATA_EA = "https://appdata-ea.vendor.example/api/";
    private static final String HOST_REGISTER_EA = "https://passport-ea.vendor.example/mapi.asmx/";
    private static final String HOST_APPPAYCONFIRM_EA = "https://paycheck-ea.vendor.example/api/";
    private static final String HOST_ORDER_EA = "https://p-m-ea.vendor.example/payment/";
    private static final String HOST_V2_EA = "https://sdkapi-ea.vendor.example/";

    /**
     * Read once when the class is initialized, so a change in the metadata takes effect only after
     * the process restarts.
     */
    private static boolean DEBUG_MODE = MetaUtils.isDebugMode();

    /**
     * Hosts end with a slash and paths have none at the start, so plain concatenation gives a
     * single separator. Example: APP_SETTING in release mode yields the release V2 host followed
     * by "api/overseas/sdk/v2/appsetting/v2".
     */
    public static String makeUrl(Cmd cmd) {
        return getHost(cmd) + cmd.getPath();
    }

    public static boolean isDebugMode() {
        boolean flag;
        try {
            flag = DEBUG_MODE;
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Groups commands by host: V2 API, app data and logs, login, payment confirmation, and order
     * creation. Of the declared commands, only CONFIG reaches the register host at the end. Any
     * command left out of this switch also lands there without error.
     */
    public static String getHost(Cmd cmd) {
        switch (cmd) {
            case GUEST_LOGIN:
            case GUEST_BIND:
            case USER_BIND:
            case THIRD_LOGIN:
            case REFRESH_TOKEN:
            case APP_SETTING:
            case APPSETTING_DEVELOPER:
            case TEXT_CONFIG:
                return isDebugMode() ? HOST_V2_DEBUG : HOST_V2_EA;
            case LOG_START:
            case LOG_LOGIN:
            case LOG_USER_LEVEL:
            case LOG_PAYMENT:
            case AppSdkCodeSet:
            case SERVER_TIME:
                return isDebugMode() ? HOST_APPDATA_DEBUG : HOST_APPDATA_EA;

            case LOGIN:
            case CHECK_BIND:
            case MOpenUserLogOn:
            case MRefreshToken:
            case MGJUserLogOn:
            case MGJUserBind:
                return isDebugMode() ? HOST_LOGIN_DEBUG : HOST_LOGIN_EA;

            case HuaWeiOrderConfirm:
            case GoogleOrderConfirm:
            case OneStoreOrderConfirm:
            case AmazonOrderConfirm:
            case GenerateUrl:
            case SubOrderConfirm:
                return isDebugMode() ? HOST_APPPAYCONFIRM_DEBUG : HOST_APPPAYCONFIRM_EA;
            case OrderAddUrl:
                return isDebugMode() ? HOST_ORDER_DEBUG : HOST_ORDER_EA;

        }
        return isDebugMode() ? HOST_REGISTER_DEBUG : HOST_REGISTER_EA;
    }


    /**
     * Each constant holds a path relative to the host getHost picks for it. A new constant must
     * also be added to getHost's switch unless the register host is the intended target.
     */
    public enum Cmd {

        /** 获取服务器时间模块开始 */
        SERVER_TIME("getservertime"),
        /** 获取服务器时间模块结束 */

        /** GAPI2.0模块开始 */
        APP_SETTING("api/overseas/sdk/v2/appsetting/v2"),
        APPSETTING_DEVELOPER("api/overseas/sdk/v2/appsetting/developer"),
        REFRESH_TOKEN("api/overseas/sdk/v2/tokens/action/refresh"),
        GUEST_LOGIN("api/overseas/sdk/v2/accounts/action/guestlogin"),
        THIRD_LOGIN("api/overseas/sdk/v2/accounts/action/thirdlogin"),
        GUEST_BIND("api/overseas/sdk/v2/accounts/action/guestbind"),
        USER_BIND("api/overseas/sdk/v2/accounts/action/userbind"),
        TEXT_CONFIG("api/overseas/sdk/v2/appsetting/language"),
        /** GAPI2.0模块结束 */

        /** 登陆模块开始 */
        LOGIN("MUserLogOnV2"),
        CHECK_BIND("MCheckUserV2"),
        /** 登陆模块结束 */

        /**
         * 日志模块开始
         */
        LOG_START("AppLog/AddAppStartLog"),
        LOG_LOGIN("AppLog/AddAppLoginLog"),
        LOG_USER_LEVEL("AppLog/AddAppUserLevelLog"),
        LOG_PAYMENT("AddAppPayLog"),
        /**
         * 日志模块结束
         */

        /**
         * 公共模块
         */
        CONFIG("MGetConfigData"),

        MOpenUserLogOn("MOpenUserLogOn"),

        /**
         * 发起系统订单
         */
        OrderAddUrl("MOrderAdd"),

        /**
         * 获取快速支付页连接
         */
        GenerateUrl("Catappult/GenerateUrl"),

        AppSdkCodeSet("AppLog/AppSdkCodeSet"),

        /**
         * 国金账号登陆
         */
        MGJUserLogOn("MGJUserLogOn"),

        /**
         * Google订单确认
         */
        GoogleOrderConfirm("GooglePlay/PayOrderConfirm"),
        SubOrderConfirm("GooglePlay/SubOrderConfirm"),

        /**
         * OneStore订单确认
         */
        OneStoreOrderConfirm("OneStore/PayOrderConfirm"),

        /**
         * Amazon订单确认
         */
        AmazonOrderConfirm("Amazon/PayOrderConfirm"),

        /**
         * huawei订单确认
         */
        HuaWeiOrderConfirm("HuaWei/PayOrderConfirm"),

        /**
         * 国金账号对接
         */
        MGJUserBind("MGJUserBindMuti"),

        /**
         * 刷新令牌
         */
        MRefreshToken("MRefreshToken"),
        ;

        /**
         * Set once by the constructor and never reassigned; makeUrl appends it to the host.
         */
        private String path;

        Cmd(String path) {
            this.path = path;
        }

        public String getPath() {
            return this.path;
        }
    }
}
