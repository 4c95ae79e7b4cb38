/*
 * Carries one set of APM settings as parsed from configuration JSON: logging switches and levels,
 * log key, retention and upload options, crash and block detection switches, blacklists, custom
 * parameters and report events. Most fields are public and are read directly by the code that
 * applies the settings. Only openLog is private and goes through a setter, which warns when
 * logging is turned off. toString renders the values for log output.
 */
package com.q1.sdk.apm.config;

import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.network.CommonResult;

import java.util.List;

public class ConfigBean extends CommonResult {
    private final String TAG = "Q1SDK_APM_Cfg";

    /**
     * cfg远端配置 ：是否开启日志
     */
    private boolean openLog;

    /**
     * 配置远端配置，写日志文件的等级
     */
    public int logLevel;
    /**
     * 控制台日志输出级别
     */
    public int logcatLevel;

    /**
     * Level handed to LogUtils.setReportLogLevel when the config is applied; the built-in default
     * config sets it to 5.
     */
    public int reportLevel;
    /**
     * 日志加密key*/
    public String logKey;
    /**
     * 日志保存天数，默认5
     */
    public int logValidity;

    /**
     * 日志上传设置*/
    public int logUpLoading;
    /**
     * 日志上传地址*/
    public String logUpLoadingUrl;

    /**
     * 崩溃检测开关*/
    public boolean openCrash;

    /**
     * 卡顿检测开关*/
    public boolean openBlocked;

    /**
     * fps丢帧值*/
    public int blockedFps;

    /**
     * 卡顿检测频率设置(2500)*/
    public int blockedIntervalValue;

    /**
     * 参数黑名单*/
    public List<String> paramsBlackList;

    /**
     * 需要上传的自定义参数
     */
    public String customParams;
    /**
     * 上报埋点黑名单*/
    public List<String> reportBlackList;

    /**
     * 上报参数*/
    public List<String> reportParams;

    /**
     * 上报事件*/
    public List<ReportEventDTO> reportEvent;

    public boolean isOpenLog() {
        return openLog;
    }

    /**
     * The warning is written before the field changes, so it goes out while the logging state from
     * before this call is still in effect.
     */
    public void setOpenLog(boolean openLog) {
        if (!openLog){
            LogUtils.w(TAG,"日志关闭");
        }
        this.openLog = openLog;
    }

    /**
     * One entry of reportEvent: an event name paired with the list of field names kept for it.
     */
    public static class ReportEventDTO {

        public String eventName;
        public List<String> fieldList;
    }

    @Override
    public String toString() {
        // Every field except TAG and logcatLevel appears here, with the string fields quoted.
        return "ConfigBean{" +
                "openLog=" + openLog +
                ", reportLevel=" + reportLevel +
                ", logLevel=" + logLevel +
                ", logKey='" + logKey + '\'' +
                ", logValidity=" + logValidity +
                ", logUpLoading=" + logUpLoading +
                ", logUpLoadingUrl='" + logUpLoadingUrl + '\'' +
                ", openCrash=" + openCrash +
                ", openBlocked=" + openBlocked +
                ", blockedFps=" + blockedFps +
                ", blockedIntervalValue=" + blockedIntervalValue +
                ", paramsBlackList=" + paramsBlackList +
                ", customParams='" + customParams + '\'' +
                ", reportBlackList=" + reportBlackList +
                ", reportParams=" + reportParams +
                ", reportEvent=" + reportEvent +
                '}';
    }
}
