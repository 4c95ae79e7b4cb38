/*
 * Keeps the single process-wide ConfigBean and applies it to the running modules. setConfigBean
 * stores the bean and then pushes its values out: log switches and levels, a LogConfig for file
 * logging, the block-check period and frame count, the block and crash listeners, event and
 * parameter blacklists, and custom base data. getConfigBean falls back to the built-in JSON the
 * first time no bean has been set. Q1InitProvider.context must be set before any bean is applied,
 * because it supplies the log directory.
 */
package com.q1.sdk.apm.config;

import android.os.Environment;
import android.util.Log;

import com.q1.common.util.GsonUtils;
import com.q1.sdk.apm.base.Q1InitProvider;
import com.q1.sdk.apm.block.BlockChecker;
import com.q1.sdk.apm.block.BlockListener;
import com.q1.sdk.apm.crash.JavaCrashListener;
import com.q1.sdk.apm.log.LogConfig;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.report.EventListManager;
import com.q1.sdk.apm.report.PropertiesManager;
import com.q1.sdk.apm.report.ReportDataManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalConfig {
    private static final String TAG = "GlobalConfig";
    /**
     * 全局的参数配置
     * */
    private static ConfigBean configBean;

    /**
     * The first call with no stored bean parses defaultConfig and applies it with all of
     * setConfigBean's side effects, including starting listeners.
     */
    public static ConfigBean getConfigBean() {
        if (configBean == null) {
            setConfigBean(localDefaultConfig());
        }
        return configBean;
    }
    /**
     * A null bean is ignored and the previous config stays active. A non-null bean is applied
     * again in full, and blacklist entries from earlier calls are not cleared here.
     */
    public static void setConfigBean(ConfigBean configBean) {
        if (configBean == null){
            return;
        }
        GlobalConfig.configBean = configBean;

        //1 是否开启日志
        LogUtils.setLogOpen(configBean.isOpenLog());

        //2 文件日志打印等级
        LogUtils.setFileLogLevel(configBean.logLevel);

        //3 控制台打印等级
        LogUtils.setConsoleLogLevel(configBean.logcatLevel);

        //4 上报日志等级
        LogUtils.setReportLogLevel(configBean.reportLevel);

        //5 初始化logger
        LogConfig logConfig = new LogConfig();
        // Log files go into a q1_apm_log folder under the app-specific external Documents
        // directory.
        String logDir = Q1InitProvider.context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + File.separator + "q1_apm_log";
        Log.d(TAG, "GlobalConfig.setConfigBean() logdir:" + logDir);
        logConfig.logdir = logDir;
        logConfig.pubkey = configBean.logKey;
        logConfig.cachedays = configBean.logValidity;
        logConfig.level = 0;
        logConfig.nameprefix = "log";
        logConfig.maxFileSize = 1000L;
        LogUtils.setConfig(logConfig);


        // The cap is written back into the bean, so later readers see the clamped value. Values of
        // 5 or lower, including zero, pass through unchanged.
        if (configBean.blockedFps > 5){
            configBean.blockedFps = 5;
        }
        BlockChecker.BlockCheckConfig.setPeriod(configBean.blockedIntervalValue);

        // The frame count is the number of frames expected in one check period. With the defaults
        // of 2500 ms and 4 fps it is 2.5 × 4 = 10. At 2500 ms and the 5 fps cap, 12.5 is truncated
        // by the cast to 12.
        int frameCount = (int) ((configBean.blockedIntervalValue/1000f) * configBean.blockedFps);
        Log.d(TAG,"获取到配置：frameCount = " + frameCount + ", blockedIntervalValue: " + configBean.blockedIntervalValue + ", blockedFps: " + configBean.blockedFps);
        BlockChecker.BlockCheckConfig.setFrameCount(frameCount);

        // The listeners are only started here when their flags are set; a false flag does not stop
        // a listener that is already running.
        if (configBean.openBlocked){
            BlockListener.start();
        }

        if (configBean.openCrash){
            JavaCrashListener.init();
        }

        if (configBean.reportBlackList != null){
            for (int i = 0; i < configBean.reportBlackList.size(); i++) {
                String name = configBean.reportBlackList.get(i);
                EventListManager.getInstance().addToBlackList(name);
            }
        }

        if (configBean.paramsBlackList != null){
            for (int i = 0; i < configBean.paramsBlackList.size(); i++) {
                String name = configBean.paramsBlackList.get(i);
                PropertiesManager.getInstance().addToBlackList(name);
            }
        }

        //自定义属性
        try{
            // customParams is a JSON array text of objects with "Key" and "Value", such as
            // [{"Key":"ch","Value":"a"}], which becomes putBaseData("ch","a"). optString yields an
            // empty string for a missing key. On a parse error the remaining entries are skipped,
            // but pairs already stored remain.
            if (configBean.customParams != null){
                JSONArray jsonArr = new JSONArray(configBean.customParams);
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonObject = jsonArr.getJSONObject(i);
                    ReportDataManager.getInstance().putBaseData(jsonObject.optString("Key"), jsonObject.optString("Value"));
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 获取本地默认配置
     * */
    public static ConfigBean localDefaultConfig(){
        // Parses the whole default response and returns only its result object.
        return GsonUtils.toBean(defaultConfig,RemoteConfigRsp.class).result;
    }

    /**
     * The built-in response: logging on, crash and block detection on, 4 fps over 2500 ms, logs
     * kept 5 days, empty blacklists.
     */
    public static String defaultConfig = "{\"succeed\": false,\"data\": \"\",\"message\": \"success\",\"result\": {" +
            "\"id\": null," +
            "\"name\": null," +
            "\"openLog\": true," +
            "\"logcatLevel\": 1," +
            "\"reportLevel\": 5," +
            "\"logLevel\": 0," +
            "\"logKey\":\"\" ," +
            "\"logValidity\": 5," +
            "\"logUpLoading\": 0," +
            "\"logUpLoadingUrl\": null," +
            "\"openCrash\": true," +
            "\"openBlocked\": true," +
            "\"blockedFps\": 4," +
            "\"blockedIntervalValue\": 2500," +
            "\"reportBlackList\":  []," +
            "\"paramsBlackList\": []," +
            "\"reportParams\": null," +
            "\"reportEvent\": null," +
            "\"customParams\": null" +
            "},\"errorCode\": 0}";
}
