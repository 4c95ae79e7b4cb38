/*
 * Entry point of the APM SDK. init rejects a domestic setup without a domain, then stores the
 * Application and records base report data. It attempts a reflective Bugly start, applies the
 * cached or default config, and registers TaskManager on every message bus before consumption and
 * time sync begin. It then requests remote config and log-upload tasks once. Report calls go to a
 * registered callback, or else to a lazily built fallback that forwards events by reflection to a
 * ReportHelper chosen by the isOverSea property. An exception listener can subscribe to crash and
 * block messages.
 */
package com.q1.sdk.apm.core;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.q1.common.util.GsonUtils;
import com.q1.sdk.apm.base.Q1InitProvider;
import com.q1.sdk.apm.bean.BlockInfo;
import com.q1.sdk.apm.bean.CrashInfo;
import com.q1.sdk.apm.bean.Message;
import com.q1.sdk.apm.block.BlockListener;
import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.config.RemoteConfigRsp;
import com.q1.sdk.apm.fileserver.GetRemoteConfigAPI;
import com.q1.sdk.apm.fileserver.UploadFileAPI;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.manager.FilePropertiesManager;
import com.q1.sdk.apm.message.IMessageObserver;
import com.q1.sdk.apm.message.MsgPublisher;
import com.q1.sdk.apm.report.BcReporterHelper;
import com.q1.sdk.apm.report.Properties;
import com.q1.sdk.apm.report.ReportCallback;
import com.q1.sdk.apm.report.ReportCallbackV2;
import com.q1.sdk.apm.report.ReportDataManager;
import com.q1.sdk.apm.task.TaskManager;
import com.q1.sdk.apm.utils.AppUtils;
import com.q1.sdk.apm.utils.MmkvUtils;
import com.q1.sdk.apm.utils.TimeSync;
import com.q1.sdk.apm.utils.cpu.CpuHelper;
import com.q1.sdk.apm.utils.cpu.CpuInfo;
import com.q1.sdk.apm.utils.memory.MemoryInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * apm入口
 */
public class Q1ApmSDK {
    public static final String TAG = "Q1ApmSdk";
    /**
     * Set only once a request is actually issued, so executiveRequest sends at most once while
     * Q1InitProvider.context is non-null. If the context is null the flag stays false and a later
     * call can retry.
     */
    private static boolean executed;
    /**
     * Application 对象，所有模块共享的上下文
     */
    public static Application mApplication;
    /**
     * Null until either a callback is registered or getGlobalReportCallback builds the reflective
     * fallback.
     */
    private static ReportCallback globalReportCallback;
    private static ReportCallbackV2 globalReportCallbackV2;

    private static ExceptionListener mExceptionListener;

    /**
     * @param application  安卓Application实例
     * @param sdkVersion   接入的SDK版本
     * @param isOverSea    接入的地区，国内还是海外
     * @param uid          uuid
     * @param domain       用以拼接日志上传url的域名，国内必传
     * @param commonCalls  初始化完成回调
     */
    public static void init(Application application, String sdkVersion, boolean isOverSea, String uid, String domain,APMCallback commonCalls) {
        //国内sdk必须传domain
        if (!isOverSea && TextUtils.isEmpty(domain)){
            // The check runs before anything is stored, so a rejected call leaves the SDK
            // uninitialised.
            throw  new RuntimeException("国内sdk必须传domain参数给APM,用以拼接url上传日志文件，当前domain为空");
        }

        mApplication = application;

        //初始化属性管理器
        FilePropertiesManager.getInstance().initProperties(application);
        // The four-argument overload also records the domain that is used for log-upload URLs.
        putProperties(sdkVersion, isOverSea, uid,domain);

        //初始化BUGLY
        initBugly(application);

        //读取缓存的配置
        loadCachedConfig();

        //初始化库
        initModule();

        //初始化库
        BcReporterHelper.apmInit();

        //获取远端配置
        executiveRequest();

        // commonCalls may be null; the callback runs on the calling thread after every step above
        // has returned.
        if (commonCalls != null) {
            commonCalls.onInitFinish();
        }

    }

    /**
     * TaskManager is attached to the crash, block, report and ORDINARY buses before consumption
     * starts, so it is subscribed to every bus once messages begin to be processed.
     */
    private static void initModule() {
        //注册所有模块的观察者，用于接收崩溃、卡顿、上报的消息
        MsgPublisher.get().crashMsgBus().registerObserver(TaskManager.getInstance());
        MsgPublisher.get().blockMsgBus().registerObserver(TaskManager.getInstance());
        MsgPublisher.get().reportMsgBus().registerObserver(TaskManager.getInstance());


        //注册普通模块的观察者
        MsgPublisher.get().with(MsgPublisher.Module.ORDINARY).registerObserver(TaskManager.getInstance());

        //开启消息队列消费
        TaskManager.getInstance().startConsuming();

        //启动时间同步
        TimeSync.startSync();

    }

    /**
     * A null or empty uid is skipped, leaving any uuid stored earlier in place.
     */
    private static void putUUid(String uuid) {
        if (TextUtils.isEmpty(uuid))
            return;
        ReportDataManager.getInstance().putBaseData("uuid", uuid);
    }

    /**
     * 上传配置中需要的属性
     *
     * @param sdkVersion
     * @param isOverSea
     */
    public static void putProperties(String sdkVersion, boolean isOverSea, String uid) {

        // Same as the four-argument overload except that no domain is stored.
        ReportDataManager.getInstance().putBaseData("q1sdkVer", sdkVersion);
        ReportDataManager.getInstance().putBaseData("isOverSea", isOverSea);
        putUUid(uid);
    }

    /**
     * 读取缓存的远端配置
     */
    private static void loadCachedConfig() {
        // With no stored entry the built-in default JSON is used. An empty stored string yields a
        // fresh RemoteConfigRsp instead.
        String configData = MmkvUtils.getInstance().getString("config_data", GlobalConfig.defaultConfig);

        RemoteConfigRsp remoteConfigRsp;
        if (!TextUtils.isEmpty(configData)) {
            remoteConfigRsp = GsonUtils.toBean(configData, RemoteConfigRsp.class);
        } else {
            remoteConfigRsp = new RemoteConfigRsp();
        }
        // Stored text such as "null" parses to no object at all.
        if (remoteConfigRsp == null) {
            remoteConfigRsp = new RemoteConfigRsp();
        }

        // If result is null, setConfigBean ignores it and the current config stays in force.
        GlobalConfig.setConfigBean(remoteConfigRsp.result);

        LogUtils.d(TAG, "loadConfig(), " + remoteConfigRsp.result);
    }

    /**
     * 获取cfg远端配置
     */
    public static void executiveRequest() {
        // Runs from init, and may also be called directly.
        if (executed) return;
        if (Q1InitProvider.context != null) {
            executed = true;
            new GetRemoteConfigAPI().getRemoteConfig();
            new UploadFileAPI().queryLogUploadTasks();
        }

    }

    /**
     *  上报配置中需要的属性
     * @param sdkVersion
     * @param isOverSea
     * @param realm
     */
    public static void putProperties(String sdkVersion, boolean isOverSea, String uid, String realm) {
        // The domain is stored under the key "domain" only when non-empty. An empty value leaves
        // any earlier domain untouched.
        Log.i(TAG, "putProperties(), domain: " + realm);
        ReportDataManager.getInstance().putBaseData("q1sdkVer", sdkVersion);
        ReportDataManager.getInstance().putBaseData("isOverSea", isOverSea);
        putUUid(uid);
        if (!TextUtils.isEmpty(realm)){
            ReportDataManager.getInstance().putBaseData("domain", realm);
        }

    }

    /**
     * 上传配置中需要的属性
     */
    @Deprecated
    public static void putProperties(String sdkVersion, boolean isOverSea) {
        // Unlike init, this overload sends the remote-config and upload-task requests directly
        // without checking or setting executed, so they can repeat with executiveRequest.
        ReportDataManager.getInstance().putBaseData("q1sdkVer", sdkVersion);
        ReportDataManager.getInstance().putBaseData("isOverSea", isOverSea);

        /**
         * 获取cfg远端配置
         */
        new GetRemoteConfigAPI().getRemoteConfig();

        //获取日志上传给任务
        new UploadFileAPI().queryLogUploadTasks();
    }

    /**
     * 上传埋点数据中使用RADID字段的属性
     */
    public static void putRadid(String radid) {
        // Stored as base report data under "RADID"; a later call replaces the value.
        ReportDataManager.getInstance().putBaseData("RADID", radid);
    }

    /**
     * 上传埋点数据中使用RSID字段的属性
     */
    public static void putRsid(String rsid) {
        // Stored as base report data under "RSID"; a later call replaces the value.
        ReportDataManager.getInstance().putBaseData("RSID", rsid);
    }

    /**
     * Only block detection is stopped; crash listening and the message-bus observers stay
     * registered.
     */
    public static void release() {
        BlockListener.stop();
    }


    /**
     * Bugly is reached through reflection, so the app runs without it and a missing class is only
     * logged. CrashReport.initCrashReport is invoked only when the manifest meta-data buglyAppId
     * is non-empty. The success line is logged even when no appId was found.
     */
    private static void initBugly(Application application) {
        try {
            Class c = Class.forName("com.tencent.bugly.crashreport.CrashReport");
            Method method = c.getDeclaredMethod("initCrashReport", Context.class, String.class, boolean.class);
            String appId = AppUtils.getAppMetaDataString(application, "buglyAppId", "");
            if(!TextUtils.isEmpty(appId)){
                method.invoke(null, application, appId, true);
            }

            Log.d(TAG, "初始化bugly成功..");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "初始化bugly失败.. ClassNotFoundException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.e(TAG, "初始化bugly失败.. NoSuchMethodException " + e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Log.e(TAG, "初始化bugly失败.. IllegalAccessException " + e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Log.e(TAG, "初始化bugly失败.. InvocationTargetException " + e.getMessage());
        }
    }

    public static ReportCallbackV2 getGlobalReportCallbackV2() {
        return globalReportCallbackV2;
    }

    /**
     * When nothing is registered, the first call builds a fallback and caches it, so later calls
     * return the same instance. Registering a callback replaces it, and registering null makes the
     * next call build a new fallback.
     */
    public static ReportCallback getGlobalReportCallback() {
        if (globalReportCallback == null) {
            globalReportCallback = new ReportCallback() {
                // Looked up on the first successful report and reused by this callback instance
                // afterwards.
                Class<?> helperClass;
                Method method;

                @Override
                public void apmReportEvent(Map<String, Object> map) {

                    Log.d(TAG, "getGlobalReportCallback(), sdk未注册回调，自己实现的回调方法被调用");
                    if (map == null) {
                        Log.e(TAG, "上报回调接口，apmReportEvent(), map == null");
                        return;
                    }

                    // Events need an "action" entry. It is removed from the caller's map before
                    // forwarding, so the helper receives the remaining fields and the caller sees
                    // the map change.
                    if (map.get("action") == null) {
                        Log.e(TAG, "上报回调接口，apmReportEvent(), map.get(action)为空");
                        return;
                    }

                    String action = map.get("action").toString();
                    map.remove("action");
                    Log.i(TAG, "getGlobalReportCallback(), 收到回调，上报事件到数数,action: " + action);
                    invokeReport(action, map);
                }

                // Failures are logged without a report: a LOG report would come back to this callback.
                private void invokeReport(String action, Map<String, Object> map) {
                    try {
                        if (helperClass == null){
                            // The helper class depends on the isOverSea property stored at init.
                            // If it is absent, unboxing throws, the last catch logs it, nothing is
                            // sent, and the lookup is retried on the next event.
                            boolean isOverSea = (Boolean) Properties.getParam("isOverSea");
                            if (isOverSea) {
                                helperClass = Class.forName("com.q1.sdk.abroad.helper.ReportHelper");
                            } else {
                                helperClass = Class.forName("com.q1.sdk.helper.ReportHelper");
                            }

                            if (method == null){
                                // track(String, Map) is resolved together with the class on the
                                // first lookup.
                                method = helperClass.getMethod("track", String.class, Map.class);
                            }
                        }

                        // The null receiver means track is invoked as a static method.
                        method.invoke(null,action, map);
                        LogUtils.i(TAG, "globalReportCallback(),反射上报事件到数数,action: " + action);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        LogUtils.w(TAG, "globalReportCallback(),ClassNotFoundException: " + e.getMessage(), false);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        LogUtils.w(TAG, "globalReportCallback(),NoSuchMethodException: " + e.getMessage(), false);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        LogUtils.w(TAG, "globalReportCallback(),IllegalAccessException: " + e.getMessage(), false);
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        LogUtils.w(TAG, "globalReportCallback(),InvocationTargetException: " + e.getMessage(), false);
                    }catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.w(TAG, "globalReportCallback(),Exception: " + e.getMessage(), false);
                    }
                }
            };
        }
        return globalReportCallback;
    }

    public static void registerReportCallback(ReportCallback callback) {
        globalReportCallback = callback;
    }

    public static void registerReportCallbackV2(ReportCallbackV2 callback) {
        globalReportCallbackV2 = callback;
    }

    /**
     * The new observer calls the listener passed to this call, not the field, and it is registered
     * on both the crash and the block bus.
     */
    public static void registerExceptionListener(ExceptionListener listener){
        mExceptionListener=listener;
        IMessageObserver iMessageObserver=new IMessageObserver() {
            @Override
            public void onReceiveMsg(Message message) {
                switch (message.type){
                    // 崩溃消息
                    case Message.Type.CRASH:
                        // The crash payload is turned into text and wrapped in a CrashInfo.
                        CrashInfo crashInfo=new CrashInfo(message.msg.toString());
                        listener.onCrash(crashInfo);
                        break;
                    // 卡顿消息
                    case Message.Type.BLOCK:
                        // Before delivery a block report is filled with free memory, available CPU
                        // and the CPU ABI. A payload of any other type is only logged, and
                        // messages of other types are ignored.
                        if(message.msg instanceof BlockInfo){
                            BlockInfo blockInfo=(BlockInfo) message.msg;
                            blockInfo.mem_free= MemoryInfo.getAvailMemory(Q1ApmSDK.mApplication);
                            blockInfo.cpu_free= CpuHelper.getAvailMemory(Q1ApmSDK.mApplication);
                            blockInfo.cpu_arc= CpuInfo.putCpuAbi();
                            listener.onBlock(blockInfo);
                        }else{
                            Log.e(TAG,"registerExceptionListener(), message.msg -> BlockInfo 类型转换失败");
                        }
                        break;
                }
            }
        };

        //注册崩溃、卡顿的消息队列
        MsgPublisher.get().crashMsgBus().registerObserver(iMessageObserver);
        MsgPublisher.get().blockMsgBus().registerObserver(iMessageObserver);
    }

    /**
     * Returns the last listener registered, or null if none has been.
     */
    public static ExceptionListener getExceptionListener(){
        return mExceptionListener;
    }
}
