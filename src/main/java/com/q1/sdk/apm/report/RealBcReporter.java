/*
 * Turns a start-game or role-login property map into a signed POST request and reports how it
 * ended. Each track method adds an MD5 Sign and the current eventTag, then reportAppData filters
 * and enriches the same map in place: it stops early unless the isOverSea data is "true", drops
 * blacklisted events, merges public and rule-chosen fields into ExtInfo, strips blacklisted keys
 * and posts asynchronously. The OkHttp callback turns the outcome into TASK_CONSUMED or
 * TASK_CONSUMED_FAIL for the stored task and, after an HTTP response, REPORT_SUCCESS or
 * REPORT_FAIL for listeners.
 */
package com.q1.sdk.apm.report;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;
import com.q1.common.util.DigestUtils;
import com.q1.common.util.GsonUtils;
import com.q1.common.util.OkHttpUtils;
import com.q1.sdk.apm.base.Q1InitProvider;
import com.q1.sdk.apm.bean.Message;
import com.q1.sdk.apm.config.ConfigBean;
import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.message.MsgPublisher;
import com.q1.sdk.apm.network.CommonResult;
import com.q1.sdk.apm.network.Router;
import com.q1.sdk.apm.task.TaskManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends start and role events as POST requests and reports the result on the ordinary message bus.
 * TASK_CONSUMED makes TaskManager delete the stored task. TASK_CONSUMED_FAIL makes it save the task
 * to the database.
 */
public class RealBcReporter {
    private static final String TAG = "Q1SDK_APM_ReportBC";


    /**
     * 开始游戏事件
     */

    public static void trackStartEvent(ConcurrentHashMap<String, Object> property) {
        // The caller's map is changed in place: Sign and eventTag are added here, and
        // reportAppData later removes and rewrites keys in it.
        LogUtils.i(TAG, "trackStartEvent() action: " + property.get("action"));
        // 1.拼接完整url
        String url = Router.makeUrl(Router.Cmd.LOG_START);
        // 2.增加签名和事件Id
        property.put("Sign", sign(property));
        // Sign is taken over a fixed list of keys before eventTag is added, so eventTag is not
        // part of the signed string.
        property.put("eventTag" ,EventIdHelper.currentEventId());
        // 3.上报数据
        RealBcReporter.reportAppData(url, property);
    }

    /**
     * 角色数据事件
     */
    public static void trackUserEvent(ConcurrentHashMap<String, Object> property) {
        // Same flow as trackStartEvent, but it posts to the login endpoint and signs with the role
        // key list, which has LoginTime and ServerID instead of PID, OS, MOD, VER and StartTime.
        LogUtils.i(TAG, "trackUserEvent() action: " + property.get("action"));
        // 1.拼接完整url
        String url = Router.makeUrl(Router.Cmd.LOG_LOGIN);

        // 2.增加签名和事件Id
        property.put("Sign", signRoleParams(property));
        property.put("eventTag" ,EventIdHelper.currentEventId());
        // 3.上报数据
        RealBcReporter.reportAppData(url, property);
    }

    /**
     * 上报数据
     */
    private static void reportAppData(final String url, final ConcurrentHashMap<String, Object> property) {
        // TASK_ID identifies the stored task; it is read before any early return and kept final so
        // the asynchronous callback can publish it in TASK_CONSUMED or TASK_CONSUMED_FAIL.
        Object taskIdObj = property.get("TASK_ID");
        final String taskId = taskIdObj.toString();

        // String.valueOf turns a missing value into "null", which fails the case-insensitive
        // "true" test, so only an explicit true or TRUE lets APM send the report; any other value
        // returns without publishing any task message.
        String isOverSea = String.valueOf(ReportDataManager.getInstance().getData("isOverSea"));
        //国内sdk，保留上报回调给sdk，apm不再处理上报
        if (!"true".equalsIgnoreCase(isOverSea)) {
            LogUtils.i(TAG , "国内sdk上报回调给sdk自己处理，APM不再处理上报,taskId: " + taskId);
            return;
        }

        LogUtils.i(TAG , "threadId: " + Thread.currentThread().getId() + ", taskId = " + taskId);



        // A missing action becomes the empty string so the blacklist lookup and the rule
        // comparison below work on a value.
        Object actionObj = property.get("action");
        if (actionObj == null) {
            actionObj = "";
        }

        // A blacklisted event sends no request. It still publishes TASK_CONSUMED so its stored
        // task is deleted, plus BLACK_EVENT carrying the action.
        if (actionObj != null && EventListManager.getInstance().inBlackList(actionObj.toString())) {
            LogUtils.d(TAG , "事件处在黑名单, Action = " + property.get("action"));
            //黑名单事件同样通知删除任务
            MsgPublisher.get()
                    .with(MsgPublisher.Module.ORDINARY)
                    .publishMsg(new Message(Message.Type.TASK_CONSUMED, taskId));

            MsgPublisher.getOrdinaryMsgBus().publishMsg(new Message(Message.Type.BLACK_EVENT, actionObj));

            return;
        }


        // A missing ExtInfo gets a fresh map, but it is put into property only at the end and only
        // if it is non-empty. An ExtInfo that is not a ConcurrentHashMap skips every ExtInfo step
        // below and is sent unchanged.
        Object extInfoObj = property.get("ExtInfo");
        if (extInfoObj == null) {
            extInfoObj = new ConcurrentHashMap<String, Object>();
        }
        boolean isConcurrentHashMap = extInfoObj instanceof ConcurrentHashMap;
        // Public properties are merged first, so putAll overwrites any same-named key already
        // present in ExtInfo.
        if (isConcurrentHashMap) {
            ((ConcurrentHashMap)extInfoObj).putAll(Properties.getPublicProperties());
        }




        //根据事件上报规则, 补充上报属性
        List<ConfigBean.ReportEventDTO> reportEventDTOList = GlobalConfig.getConfigBean().reportEvent;
        // Each config rule whose eventName equals the action copies every key in its fieldList
        // into ExtInfo with the value from Properties.getParam, for example eventName "login" with
        // fieldList [a, b] adds a and b. Rule fields are written after the public properties, so
        // they win on a shared key, and when several rules match, the last one's value stays.
        if (null != reportEventDTOList) {
            for (int i = 0; i < reportEventDTOList.size(); ++i) {
                ConfigBean.ReportEventDTO eventDTO = reportEventDTOList.get(i);
                if (actionObj != null && actionObj.equals(reportEventDTOList.get(i).eventName)) {
                    if (eventDTO.fieldList != null) {
                        for (int j = 0; j < eventDTO.fieldList.size(); ++j) {
                            String propertyKey = eventDTO.fieldList.get(j);
                            if (isConcurrentHashMap) {
                                Object propertyValue = Properties.getParam(propertyKey);
                                ((ConcurrentHashMap)extInfoObj).put(propertyKey, propertyValue);
                            }
                        }
                    }
                }
            }






        }

        // Top-level keys on the property blacklist are removed and listed in removeItems as "key,
        // " each, e.g. MAC and UUID give "MAC, UUID, ". Removing from a ConcurrentHashMap while
        // iterating its keySet does not throw ConcurrentModificationException.
        StringBuilder removeItems = new StringBuilder();
        Set<String> keySet = property.keySet();
        for (String key : keySet) {
            if (PropertiesManager.getInstance().inBlackList(key)) {
                property.remove(key);
                removeItems.append(key).append(", ");
            }
        }

        // ExtInfo keys go through the same blacklist but are not recorded in removeItems, so the
        // success message lists only removed top-level keys.
        if(isConcurrentHashMap) {
            Set<String> keySetExtInfo = ((ConcurrentHashMap) extInfoObj).keySet();
            Iterator<String> iterator = keySetExtInfo.iterator();
            while(iterator.hasNext()){
                String key = iterator.next();
                if (PropertiesManager.getInstance().inBlackList(key)) {
                    ((ConcurrentHashMap) extInfoObj).remove(key);
                }
            }
        }



        // ExtInfo is sent as a JSON string. If it ended up empty it is not converted: an absent
        // key stays absent and an existing empty map stays in property as the map.
        if(isConcurrentHashMap) {
            if (((ConcurrentHashMap) extInfoObj).size() > 0) {
                property.put("ExtInfo", GsonUtils.toJson(extInfoObj));
            }
        }





        LogUtils.w(TAG, "冰川上报数据：" + GsonUtils.toJson(property) , false);
        if (!TextUtils.isEmpty(removeItems.toString())) {
            LogUtils.w(TAG, "已去除黑名单属性：" + removeItems.toString() , false);
        }


        // enqueue returns at once and the callback runs later on OkHttp's dispatcher thread; by
        // then property holds exactly the filtered values that were sent, which the report
        // messages below serialise.
        OkHttpUtils.post()
                .url(url)
                .params(property)
                .build()
                .call()
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport failure publishes only TASK_CONSUMED_FAIL, so TaskManager
                        // can save the task to the database; no REPORT_FAIL message is sent on
                        // this path.
                        LogUtils.w(TAG, "上报失败, IOException = " + e.getMessage() + ", taskId: " + taskId,false);
                        // 通知任务失败
                        MsgPublisher.get()
                                .with(MsgPublisher.Module.ORDINARY)
                                .publishMsg(new Message(Message.Type.TASK_CONSUMED_FAIL, taskId));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only HTTP 200 is parsed as CommonResult. On success the stored task is
                        // deleted, which needs a non-empty taskId, and REPORT_SUCCESS is
                        // published. A failure code publishes TASK_CONSUMED_FAIL and REPORT_FAIL.
                        if (response.code() == 200) {
                            // The body can be read only once, so it is read here straight into
                            // CommonResult, whose success() picks the branch.
                            CommonResult commonResult = GsonUtils.toBean(response.body().string(), CommonResult.class);
                            if (commonResult.success()) {
                                LogUtils.d(TAG, "Reporter上报成功，下一步发布消息给TaskManager删除数据库数据, taskId: " + taskId);
                                // 通知删除任务
                                if (!TextUtils.isEmpty(taskId)) {
                                    MsgPublisher.get()
                                            .with(MsgPublisher.Module.ORDINARY)
                                            .publishMsg(new Message(Message.Type.TASK_CONSUMED, taskId));
                                }


                                // removeItems is passed so the success message also names the
                                // stripped top-level keys.
                                sendReportSuccessMsg(property , removeItems);
                            } else {
                                LogUtils.w(TAG, "上报失败, code = " + commonResult.code + ", message = " + commonResult.message + ", taskId: " + taskId,false);
                                // 任务失败，但当前Task仍视为执行结束，把当前Task标记为失败状态
                                MsgPublisher.get()
                                        .with(MsgPublisher.Module.ORDINARY)
                                        .publishMsg(new Message(Message.Type.TASK_CONSUMED_FAIL, taskId));

                                // Here the task failure is published before REPORT_FAIL; in the
                                // non-200 branch below the order is reversed.
                                sendReportFailMsg(property , commonResult.message);
                            }
                        } else {
                            // For a non-200 status the raw body text, or an empty string when
                            // there is no body, becomes the failure message.
                            String msg = "";
                            ResponseBody body = response.body();
                            if (body != null) {
                                msg = body.string();
                            }
                            sendReportFailMsg(property , msg);

                            // 任务失败，但当前Task仍视为执行结束，把当前Task标记为失败状态
                            MsgPublisher.get()
                                    .with(MsgPublisher.Module.ORDINARY)
                                    .publishMsg(new Message(Message.Type.TASK_CONSUMED_FAIL, taskId));
                            LogUtils.w(TAG, "上报失败, code = " + msg + ", taskId: " + taskId,false);
                        }
                    }
                });

    }

    /**
     * 解析上报参数转换成Json字符串，发布上报成功消息
     */
    private static void sendReportSuccessMsg(Map<String, Object> property, StringBuilder blackParams) {
        // The message text is the JSON of the sent map, followed, when keys were stripped, by the
        // removed list, e.g. {"action":"x"},已去除黑名单属性：MAC, .
        String reportBody = GsonUtils.toJson(property);
        if (!TextUtils.isEmpty(blackParams.toString())) {
            reportBody += ",已去除黑名单属性：" + blackParams.toString();
        }

        MsgPublisher.getOrdinaryMsgBus()
                .publishMsg(new Message(Message.Type.REPORT_SUCCESS, reportBody));

    }

    /**
     * 解析上报参数转换成Json字符串，发布上报失败消息
     */
    private static void sendReportFailMsg(Map<String, Object> property, String msg) {
        String reportBody = GsonUtils.toJson(property);
        // A newline separates the JSON from the server text; with an empty message the text ends
        // in that newline.
        reportBody += "\n" + msg;
        MsgPublisher.getOrdinaryMsgBus()
                .publishMsg(new Message(Message.Type.REPORT_FAIL, reportBody));
    }


    //====================================================================================================================
    // 下面为签名相关
    //====================================================================================================================


    /**
     * 生成签名 - 角色参数
     */
    private static String signRoleParams(Map<String, Object> property) {
        // The role signature is the MD5 of seven property values and the app log key joined by
        // underscores in a fixed order; TextUtils.join appends each element as text, so a missing
        // key contributes "null". For APPID 1, MAC m and ServerID 9 the input reads "1_m_…_9_"
        // followed by the key.
        String key = appLogKey();
        String params = TextUtils.join("_",
                new Object[]{
                        property.get("APPID"),
                        property.get("MAC"),
                        property.get("UUID"),
                        property.get("RADID"),
                        property.get("RSID"),
                        property.get("LoginTime"),
                        property.get("ServerID"),
                        key
                });
        return DigestUtils.getMD5(params);
    }

    /**
     * 获取 AppLog 的 Key
     *
     * @return key
     */
    private static String appLogKey() {
        // Debug and release builds use different keys, so the same values give a different Sign in
        // each build type.
        boolean isTest = Q1InitProvider.isApkInDebug();
        return isTest ? "YOUR_DEBUG_APP_LOG_KEY" : "YOUR_APP_LOG_KEY";
    }

    /**
     * 生成签名
     *
     * @return sign
     */
    private static String sign(Map<String, Object> property) {
        String key = appLogKey();
        // Logged under TaskManager's tag, not this class's.
        LogUtils.d(TaskManager.TAG, "sign()");
        // The start signature covers ten property values and then the key, joined by underscores;
        // changing the set or order of keys changes the digest, and keys stripped later by the
        // blacklist are already included here.
        String params = TextUtils.join("_",
                new Object[]{
                        property.get("PID"),
                        property.get("APPID"),
                        property.get("OS"),
                        property.get("MOD"),
                        property.get("VER"),
                        property.get("MAC"),
                        property.get("UUID"),
                        property.get("RADID"),
                        property.get("RSID"),
                        property.get("StartTime"),
                        key});
        return DigestUtils.getMD5(params);
    }
}
