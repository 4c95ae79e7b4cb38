/*
 * Sends analytics events through a ThinkingReporter and adds a common set of app and role fields
 * to every event. Events found in the core-event map are also tagged with eventCore = 1 and a
 * category such as login, init or pay. init fills that map with built-in names, and
 * updateCoreEvent extends it from a stored JSON string. After each event, a fixed set of event
 * names is also forwarded to the Reporter singleton with only selected caller fields. The core map
 * is created by whichever of init or updateCoreEvent runs first, and until then no event is
 * tagged.
 */
package com.q1.sdk.abroad.manager.impl;

import android.text.TextUtils;
import android.util.Log;

import com.q1.sdk.abroad.core.Q1Sdk;
import com.q1.sdk.abroad.manager.ReportManager;
import com.q1.sdk.abroad.report.IReporter;
import com.q1.sdk.abroad.report.InitConfig;
import com.q1.sdk.abroad.report.Reporter;
import com.q1.sdk.abroad.report.impl.ThinkingReporter;
import com.q1.sdk.abroad.report.util.OnLineRole;
import com.q1.sdk.abroad.util.GsonUtils;
import com.q1.sdk.abroad.util.LogUtils;
import com.q1.sdk.abroad.util.MetaUtils;
import com.q1.sdk.abroad.util.Q1Utils;
import com.q1.sdk.abroad.util.SpUtils;
import com.q1.sdk.abroad.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ThinkingReportManager implements ReportManager {
    public static final String TAG = "ThinkingReportManager";
    private final IReporter mReporter;
    /**
     * Maps event name to category. It stays null until init or updateCoreEvent runs, and entries
     * are only added or replaced, never removed.
     */
    private Map<String, String> coreEvents;

    public ThinkingReportManager() {
        mReporter = new ThinkingReporter();
    }

    @Override
    public void init(InitConfig config) {
        // The built-in core events are loaded before the reporter starts. Because put replaces
        // existing keys, these built-ins override same-named entries that an earlier
        // updateCoreEvent stored, while a later updateCoreEvent overrides them.
        addCoreEvent();
        mReporter.init(Q1Sdk.sharedInstance().getContext(), config, new IReporter.DynamicSuperPropertiesListener() {
            @Override
            public JSONObject getChangePublicProperties() {
                // Dynamic super properties are always empty here; the shared fields are added per
                // event by getPublicParams instead.
                return new JSONObject();
            }
        });
    }

    @Override
    public void login(String id) {
        mReporter.login(id);
    }

    @Override
    public void track(String eventName, Map<String, Object> eventParams) {
        // A fresh map is built on each call, so caller params never carry over between events; a
        // caller key with the same name as a public field replaces it.
        Map<String, Object> trackParams = getPublicParams();
        if (eventParams != null && eventParams.size() > 0) {
            trackParams.putAll(eventParams);
        }

        // Tagging happens after the merge, so eventCore and eventType always override caller
        // values. Example: q1_pay_suc maps to pay, so the event gets eventCore 1 and eventType
        // pay.
        if (containsEvents(eventName)) {
            trackParams.put("eventCore", 1);
            // 根据事件名称从map中获取对应的分类名称
            String eventType = getEventTypeForKey(eventName);
            // A stored entry whose value is null would come back as null, so it is written as an
            // empty string.
            trackParams.put("eventType", TextUtils.isEmpty(eventType) ? "" : eventType);
        }

        mReporter.trackEvent(eventName, GsonUtils.toJson(trackParams), false);

        // Forwards the caller's original params rather than the merged map, so the public fields
        // are not sent on this second path.
        reportToGameThinking(eventName, eventParams);
    }

    @Override
    public void profileSet(String key, Object value) {
        mReporter.profileSet(key, value);
    }

    /**
     * Read on each call, so the role id, name and level reflect whatever OnLineRole holds when the
     * event is tracked.
     */
    private Map<String, Object> getPublicParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", MetaUtils.appId());
        params.put("pid", MetaUtils.pid());
        params.put("packageName", Q1Sdk.sharedInstance().getContext().getPackageName());
        params.put("sdkVer", Q1Utils.getVersion());
        int env = Q1Sdk.sharedInstance().getEnvironment();
        // area_id is the SDK environment offset by 100; for example, environment 2 gives 102.
        params.put("area_id", env + 100);
        params.put("uuid",  Q1Utils.uuid());
        params.put("localTime", TimeUtils.currentTime());
        params.put("roleId", OnLineRole.id()); //角色id
        params.put("roleName", OnLineRole.name()); //角色名称
        params.put("roleLevel", OnLineRole.level()); //角色等级
        return params;
    }

    private boolean containsEvents(String event) {
        if (coreEvents == null) {
            return false;
        }
        return coreEvents.containsKey(event);
    }

    private String getEventTypeForKey(String event) {
        if (coreEvents == null) {
            return "";
        }
        return coreEvents.get(event);
    }

    /**
     * Merges the JSON map saved under the eventCore preference key into the core map. An absent or
     * empty string, or a parse result that is null or empty, leaves the map unchanged. It may run
     * before init, which then overrides any built-in names it also stored.
     */
    public void updateCoreEvent() {
        if (coreEvents == null) {
            coreEvents = new HashMap<>();
        }

        String eventCoreJson = SpUtils.getString("eventCore");
        LogUtils.d("updateCoreEvent eventCore = " + eventCoreJson);

        if (!TextUtils.isEmpty(eventCoreJson)) {
            Map<String, String> mapFromGson = GsonUtils.toBean(eventCoreJson, new HashMap<String, String>().getClass());
            if (mapFromGson != null && mapFromGson.size() > 0) {
                coreEvents.putAll(mapFromGson);
            }
        }
    }

    /**
     * Registers the built-in core events under three categories, login, init and pay; names
     * outside this map and outside the stored additions get no eventCore tag.
     */
    private void addCoreEvent() {
        if (coreEvents == null) {
            coreEvents = new HashMap<>();
        }

        coreEvents.put("gl_login_called", "login");
        coreEvents.put("q1_logout_called", "login");
        coreEvents.put("q1_login_suc", "login");
        coreEvents.put("q1_login_fail", "login");
        coreEvents.put("auto_login_called", "login");
        coreEvents.put("guest_login_called", "login");
        coreEvents.put("request_refresh_session_suc", "login");
        coreEvents.put("request_refresh_session_fail", "login");

        coreEvents.put("q1_sdk_init_suc", "init");
        coreEvents.put("q1_sdk_init_fail", "init");
        coreEvents.put("gl_pay_init_suc", "init");
        coreEvents.put("gl_pay_init_fail", "init");
        coreEvents.put("gl_service_connect_suc", "init");
        coreEvents.put("gl_service_connect_broken", "init");
        coreEvents.put("gl_service_connect_fail", "init");

        coreEvents.put("gl_pay_called", "pay");
        coreEvents.put("gl_launch_billing_flow", "pay");
        coreEvents.put("gl_purchase_consume_suc", "pay");
        coreEvents.put("gl_purchase_consume_fail", "pay");
        coreEvents.put("gl_pending_transaction_inapp", "pay");
        coreEvents.put("gl_purchase_subs_suc", "pay");
        coreEvents.put("gl_purchase_subs_fail", "pay");
        coreEvents.put("q1_request_platform_order_suc", "pay");
        coreEvents.put("q1_request_platform_order_fail", "pay");
        coreEvents.put("q1_request_order_confirm_suc", "pay");
        coreEvents.put("q1_request_order_confirm_fail", "pay");
        coreEvents.put("q1_request_order_confirm_finish", "pay");
        coreEvents.put("q1_request_order_confirm_exception", "pay");
        coreEvents.put("q1_dispatch_google_pay_response_code", "pay");
        coreEvents.put("q1_pay_begin", "pay");
        coreEvents.put("q1_pay_suc", "pay");
        coreEvents.put("q1_pay_cancel", "pay");
        coreEvents.put("q1_pay_fail", "pay");
        Log.d("Q1SDK", "addCoreEvent coreEvents = " + GsonUtils.toJson(coreEvents));
    }

    /**
     * Only the event names listed in the switch are forwarded. Each case copies its listed fields,
     * and a missing field is still put with a null value, so the map becomes non-empty and the
     * event is sent.
     */
    private void reportToGameThinking(String eventName, Map<String, Object> eventParams) {
        if (eventParams == null) {
            eventParams = new HashMap<>();
        }
        Map<String, Object> property = new HashMap<>();
        switch (eventName) {
            case "q1_sdk_init_suc":
                property.put("startNum", eventParams.get("startNum"));
                break;
            case "q1_sdk_init_fail":
            case "q1_get_setting_fail":
                property.put("message", eventParams.get("message"));
                break;
            case "q1_login_called":
                property.put("platform", eventParams.get("platform"));
                break;
            case "q1_user_login_suc":
                property.put("platform", eventParams.get("platform"));
                break;
            case "q1_user_login_fail":
                property.put("platform", eventParams.get("platform"));
                property.put("message", eventParams.get("message"));
                break;
            case "registerSuc":
                property.put("platform", eventParams.get("platform"));
                break;
            case "q1_bing_called":
                property.put("platform", eventParams.get("platform"));
                break;
            case "q1_bind_suc":
                property.put("platform", eventParams.get("platform"));
                break;
            case "q1_bind_fail":
                property.put("platform", eventParams.get("platform"));
                property.put("message", eventParams.get("message"));
                break;
            case "q1_get_setting_suc":
                // The only case that sends from inside the switch. Here property is still empty,
                // so the event is forwarded once as an empty JSON object, and the check below
                // skips it.
                Reporter.getInstance().track(eventName, new JSONObject(property).toString());
                break;
            case "payBegin"://支付开始
                property.put("orderNo", eventParams.get("orderNo"));
                property.put("orderItem", eventParams.get("orderItem"));
                property.put("money", eventParams.get("money"));
                property.put("productId", eventParams.get("productId"));
                property.put("platform", eventParams.get("platform"));
                break;
            case "payCheckOk"://支付Q1校验
                property.put("orderNo", eventParams.get("orderNo"));
                property.put("productId", eventParams.get("productId"));
                property.put("sdkOrderId", eventParams.get("sdkOrderId"));
                property.put("platformOrderId", eventParams.get("platformOrderId"));
                property.put("platform", eventParams.get("platform"));
                break;
            // The three platform outcome events share one field set without platformOrderId, which
            // payCheckOk and payEnd do include.
            case "payOrderOk"://支付平台成功
            case "payCancel"://支付平台取消
            case "payError"://支付平台失败
                property.put("orderNo", eventParams.get("orderNo"));
                property.put("orderItem", eventParams.get("orderItem"));
                property.put("money", eventParams.get("money"));
                property.put("productId", eventParams.get("productId"));
                property.put("sdkOrderId", eventParams.get("sdkOrderId"));
                property.put("platform", eventParams.get("platform"));
                break;
            case "payEnd"://支付结束
                property.put("orderNo", eventParams.get("orderNo"));
                property.put("orderItem", eventParams.get("orderItem"));
                property.put("money", eventParams.get("money"));
                property.put("productId", eventParams.get("productId"));
                property.put("sdkOrderId", eventParams.get("sdkOrderId"));
                property.put("platformOrderId", eventParams.get("platformOrderId"));
                property.put("platform", eventParams.get("platform"));
                break;
        }
        // Unlisted events leave property empty and are not forwarded.
        if (!property.isEmpty()) {
            Reporter.getInstance().track(eventName, new JSONObject(property).toString());
        }
    }
}
