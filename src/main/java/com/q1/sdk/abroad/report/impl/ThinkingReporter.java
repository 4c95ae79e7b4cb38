/*
 * Forwards the game SDK's reporting calls to ThinkingAnalyticsSDK as tracked events and
 * user-profile writes. init checks the config, stores the context, config and listener, then
 * builds the analytics instance through getThinkingSDK and sets mInit. Every later path ends in a
 * method that returns early while mInit is false, so nothing is sent before a successful init. The
 * instance is created once, on first use. At that point it gets static super properties, a dynamic
 * super-property callback fed by the listener, automatic tracking of install, start, end and
 * crash, and optional third-party sharing.
 */
package com.q1.sdk.abroad.report.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.q1.sdk.abroad.core.Q1Sdk;
import com.q1.sdk.abroad.report.IReporter;
import com.q1.sdk.abroad.report.InitConfig;
import com.q1.sdk.abroad.report.entity.EventParams;
import com.q1.sdk.abroad.report.util.OnLineRole;
import com.q1.sdk.abroad.report.util.ReportSpUtils;
import com.q1.sdk.abroad.util.LogUtils;
import com.q1.sdk.abroad.util.MediaDrmIdUtils;
import com.q1.sdk.abroad.util.MetaUtils;
import com.q1.sdk.abroad.util.Q1SpUtils;
import com.q1.sdk.abroad.util.Q1Utils;
import com.q1.sdk.abroad.util.SpUtils;
import com.q1.sdk.abroad.util.StringUtil;
import com.q1.sdk.abroad.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数数
 */

public class ThinkingReporter implements IReporter {
    private final String TAG = "ThinkingReporter";

    /**
     * Built lazily by getThinkingSDK and then reused; stays null until something first asks for
     * the SDK after init has stored mContext and mConfig.
     */
    private ThinkingAnalyticsSDK instance;

    private Context mContext;
    private InitConfig mConfig;
    private DynamicSuperPropertiesListener mListener;
    /**
     * Gate checked by almost every public and internal method. It becomes true only after all
     * config checks pass and the instance has been built.
     */
    private boolean mInit = false;

    /**
     * Validates the inputs, stores them, builds the SDK instance, then sends the init-success
     * event and the locale profile. Any missing piece logs a reason and returns without reporting
     * anything.
     */
    @Override
    public void init(Context context, InitConfig config, DynamicSuperPropertiesListener listener) {
        try {
            // Probes for the library class first, so an app built without ThinkingData throws
            // ClassNotFoundException here and ends in the catch below.
            Class.forName("cn.thinkingdata.android.ThinkingAnalyticsSDK");
            if (context == null) {
                LogUtils.d("[集成数数失败, context == null]");
                mInit = false;
                return;
            }
            if (config == null) {
                LogUtils.d("[集成数数失败, config == null]");
                return;
            }
            if (TextUtils.isEmpty(config.appId)) {
                LogUtils.d("[集成数数失败, appId == null]");
                return;
            }
            if (TextUtils.isEmpty(config.serverUrl)) {
                LogUtils.d("[集成数数失败, serverUrl == null]");
                return;
            }
            // These fields must be stored before getThinkingSDK runs, because building the
            // TDConfig reads mContext and mConfig.
            mContext = context;
            mConfig = config;
            mListener = listener;
            getThinkingSDK(); // 预热初始化
            LogUtils.d("[数数初始化成功]");
            // Set before the two calls below because both go through internal helpers that do
            // nothing while mInit is false.
            mInit = true;
            reportInitSuc();
            setLanguageAndCountry();
        } catch (Exception e) {
            LogUtils.d("[未集成数数]");
            mInit = false;
        }
    }

    /**
     * Writes the device's default locale to the user profile. For example, a device set to en_US
     * stores "en" and "US".
     */
    private void setLanguageAndCountry() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("latest_language_code", Locale.getDefault().getLanguage());
            obj.put("latest_country_code", Locale.getDefault().getCountry());
        } catch (JSONException e) {
        }
        profileSetInternal(obj);
    }

    private void reportInitSuc() {
        JSONObject obj = new JSONObject();
        try {
            // For example, appId "abcdef123456" is sent as "123456". An appId shorter than six
            // characters makes substring throw, and init's catch then clears mInit.
            obj.put("thinking_appid", mConfig.appId.substring(mConfig.appId.length() - 6));// last 6 characters of the app id
            obj.put("thinking_server_url", StringUtil.getDomain(mConfig.serverUrl));// domain part of the server url
        } catch (JSONException e) {
        }
        trackEventInternal("thinking_init_suc", obj);
    }

    @Override
    public String getDistinctId() {
        // Before init stores a complete config the instance cannot be built, so there is no id.
        if (!mInit) { return ""; }
        // Delegates to the SDK and maps a null id to an empty string, so callers always get a
        // non-null value.
        String distinctId = getThinkingSDK().getDistinctId();
        if (distinctId == null) {
            distinctId = "";
        }
        return distinctId;
    }

    @Override
    public String getPresetProperties() {
        String presetProperties = "";
        try {
            // Probes for the preset-properties class. A missing class, or a call made before init
            // has stored the config (which fails inside getThinkingSDK), is caught below and
            // yields "".
            Class.forName("cn.thinkingdata.android.TDPresetProperties");
            presetProperties = getThinkingSDK().getPresetProperties().toEventPresetProperties().toString();
        } catch (Exception e) {
            LogUtils.e("数数版本需要升级至v2.7.0以上");
            presetProperties = "";
        }
        return presetProperties;
    }

    /**
     * Double-checked lazy creation under the reporter's own lock. All one-time setup of the shared
     * instance happens inside the inner null check, so it runs only once per reporter.
     */
    private ThinkingAnalyticsSDK getThinkingSDK() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    TDConfig tdConfig = TDConfig.getInstance(mContext, mConfig.appId, mConfig.serverUrl);
                    // The debug flag is read only when the instance is built, so changing the
                    // stored preference later does not change the mode of an existing instance.
                    boolean isDebug = SpUtils.getBoolean("q1_thinking_debug", false);
                    if (isDebug) {
                        tdConfig.setMode(TDConfig.ModeEnum.DEBUG);
                    }
                    instance = ThinkingAnalyticsSDK.sharedInstance(tdConfig);
                    // Static super properties are computed once here. Values that change at
                    // runtime come from the dynamic tracker below instead.
                    instance.setSuperProperties(getStaticPublicProperties()); // 设置静态公共属性
                    // The SDK calls this back for tracked events. With no listener it returns
                    // null; otherwise it takes the listener's object and adds the stored Google id
                    // as "gaid".
                    instance.setDynamicSuperPropertiesTracker(new ThinkingAnalyticsSDK.DynamicSuperPropertiesTracker() {
                        @Override
                        public JSONObject getDynamicSuperProperties() {
                            if (mListener != null) {
                                JSONObject obj = mListener.getChangePublicProperties();
                                try {
                                    obj.put("gaid", Q1SpUtils.getGoogleId());
                                } catch (JSONException e) {
                                }
                                return obj;
                            }
                            return null;
                        }
                    }); // 设置动态公共属性
                    // Automatic tracking covers four SDK events: install, start, end and crash.
                    List<ThinkingAnalyticsSDK.AutoTrackEventType> eventTypeList = new ArrayList<>();// 开启 AutoTrack
                    eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
                    eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
                    eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
                    eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
                    instance.enableAutoTrack(eventTypeList);
                    setAdjustBackTo();
                }
            }
        }
        return instance;
    }

    /**
     * Runs only when the config requests it. It probes for the sharing-type class first, so an
     * older library logs an upgrade hint instead of failing.
     */
    private void setAdjustBackTo() {
        if (mConfig.adjustBackTo) {
            try {
                Class.forName("cn.thinkingdata.android.thirdparty.TDThirdPartyShareType");
                // third party sharing type 4
                instance.enableThirdPartySharing(4);
            } catch (ClassNotFoundException e) {
                LogUtils.e("数数版本需要升级至v2.8.0以上");
            }
        }
    }

    /**
     * 上传静态公共属性
     */
    private JSONObject getStaticPublicProperties() {
        // Collects values that stay fixed for the session: channel type, app id, pid as a string,
        // area id, uuid, SDK version and, on API 18 and above, the DRM id. A JSONException leaves
        // the object partly filled.
        JSONObject properties = new JSONObject();
        try {
            properties.put("channel_type", Q1Sdk.sharedInstance().getConfig().getChannelType());
            properties.put("appid", MetaUtils.appId());
            properties.put("pid", "" + MetaUtils.pid());
            // area_id is the environment value plus 100; for example, environment 1 gives 101.
            properties.put("area_id", Q1Sdk.sharedInstance().getEnvironment() + 100);
            properties.put("uuid", Q1Utils.uuid());
            properties.put("sdk_version", Q1Utils.getVersion());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                properties.put("drmid", MediaDrmIdUtils.getDrmId());
            }
        } catch (JSONException e) {
        }
        return properties;
    }

    @Override
    public void login(String userId) {
        if (!mInit) { return; }
        LogUtils.d("thinking login id: " + userId);
        getThinkingSDK().login(userId);
        // The sharing call is issued again after each login, not only when the instance is first
        // built.
        setAdjustBackTo();
    }

    /**
     * Sends a "login" event, overwrites the latest-role profile fields, then adds 1 to
     * total_login. A failure part-way, such as null params, is swallowed after the earlier steps
     * have already been sent.
     */
    @Override
    public void roleLogin(EventParams params) {
        if (!mInit) { return; }
        try {
            // loginEvent
            trackEventInternal("login", new JSONObject());
            // profile set
            JSONObject profileSetObj = new JSONObject();
            profileSetObj.put("latest_role_name", params.getRoleName());
            profileSetObj.put("latest_level", params.getRoleLevel());
            profileSetObj.put("latest_vip_level", params.getVipLevel());
            profileSetObj.put("latest_login_time", TimeUtils.currentTime());
            profileSetObj.put("latest_uuid", Q1Utils.uuid());
            profileSetObj.put("latest_server_id", params.getServerId());
            profileSetInternal(profileSetObj);
            // 累计登录次数
            profileIncrement("total_login", 1L);
        } catch (Exception e) {
        }
    }

    /**
     * Writes first-time profile fields with setOnce, adds the role's total revenue to total_pay,
     * then tracks create_role. Any exception stops the remaining steps and is only logged.
     */
    @Override
    public void createRole(EventParams params) {
        if (!mInit) { return; }
        try {
            // profile setOnce
            JSONObject obj = new JSONObject();
            obj.put("first_pid", MetaUtils.pid());
            obj.put("first_server_id", params.getServerId());
            obj.put("first_server_name", params.getServerName());
            String roleId = params.getRoleId();
            // An empty role id becomes "0" so that parseLong yields 0. A non-numeric id throws
            // NumberFormatException, which skips everything after it.
            roleId = TextUtils.isEmpty(roleId) ? "0" : roleId;
            obj.put("first_role_id", Long.parseLong(roleId));
            obj.put("first_create_time", TimeUtils.currentTime());
            obj.put("first_area_id", Q1Sdk.sharedInstance().getEnvironment() + 100);
            String userId = params.getGameUserId();
            userId = TextUtils.isEmpty(userId) ? "0" : userId;
            obj.put("first_user_id", Long.parseLong(userId));
            obj.put("first_user", params.getUserId());
            obj.put("first_game_id", MetaUtils.appId());
            obj.put("first_radid", MetaUtils.radid());
            obj.put("first_rsid", MetaUtils.rsid());
            // setOnce leaves existing profile values untouched, so only the first role created
            // fills these fields.
            profileSetOnceInternal(obj);
            // profile increment
            updateTotalRevenue(params.getTotalRevenue());
            // event
            JSONObject properties = new JSONObject();
            properties.put("create_time", TimeUtils.currentTime());
            trackEventInternal("create_role", properties);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d("thinking createRole failed");
        }
    }

    @Override
    public void levelUp(int currentLevel) {
        if (!mInit) { return; }
        try {
            // event
            int oldLevel = OnLineRole.level();
            JSONObject properties = new JSONObject();
            properties.put("old_level", oldLevel);
            properties.put("current_level", currentLevel);
            trackEventInternal("levelup", properties);
            // profile set
            JSONObject profileSetJson = new JSONObject();
            profileSetJson.put("latest_level", currentLevel);
            profileSetInternal(profileSetJson);
        } catch (Exception e) {
        }
    }

    @Override
    public void vipLevelUp(int currentVipLevel) {
        if (!mInit) { return; }
        try {
            // event
            int oldVipLevel = OnLineRole.vipLevel();
            JSONObject properties = new JSONObject();
            properties.put("old_vip_level", oldVipLevel);
            properties.put("current_vip_level", currentVipLevel);
            trackEventInternal("vip_levelup", properties);
            // profile set
            JSONObject profileSetJson = new JSONObject();
            profileSetJson.put("latest_vip_level", currentVipLevel);
            profileSetInternal(profileSetJson);
        } catch (Exception e) {
        }
    }

    @Override
    public void updateTotalRevenue(long amount) {
        // No mInit check here; the gate sits in profileIncrement.
        profileIncrement("total_pay", amount);
    }

    /**
     * Malformed JSON is swallowed, so the event is silently dropped. The mInit gate is applied in
     * trackEventInternal.
     */
    @Override
    public void trackEvent(String eventName, String eventParamsJson, boolean withPublicParams) {
        JSONObject properties;
        try {
            properties = new JSONObject(eventParamsJson);
            addPublicParamsIfNeed(properties, withPublicParams);
            trackEventInternal(eventName, properties);
        } catch (JSONException e) {
        }
    }

    /**
     * Convenience overload that always asks for public params.
     */
    public void trackEvent(String eventName, String eventParamsJson) {
        trackEvent(eventName, eventParamsJson, true);
    }

    /**
     * Logs the name and properties, then tracks. SDK exceptions are logged with the event name and
     * not rethrown.
     */
    private void trackEventInternal(String eventName, JSONObject properties) {
        if (!mInit) { return; }
        try {
            LogUtils.d("thinking eventName: " + eventName);
            LogUtils.d("thinking properties: " + properties);
            getThinkingSDK().track(eventName, properties);
        } catch (Exception e) {
            LogUtils.d("thinking report: " + eventName + " error , " + e.getMessage());
        }
    }

    /**
     * Variant with no property object, used for the resume and pause events.
     */
    private void trackEventInternal(String eventName) {
        if (!mInit) { return; }
        try {
            LogUtils.d("thinking eventName: " + eventName);
            getThinkingSDK().track(eventName);
        } catch (Exception e) {
            LogUtils.d("thinking report: " + eventName + " error , " + e.getMessage());
        }
    }

    @Override
    public void profileIncrement(String key, long amount) {
        if (!mInit) { return; }
        // user_add adds the amount to the profile value. For example, two calls with 1 raise
        // total_login by 2.
        getThinkingSDK().user_add(key, Long.valueOf(amount));
    }

    @Override
    public void profileAppend(String key, Object values) {
    }

    @Override
    public void profileSet(String propertiesJson) {
        // Has no gate of its own; parsing happens first and profileSetInternal applies the mInit
        // check.
        JSONObject properties = null;
        try {
            properties = new JSONObject(propertiesJson);
            profileSetInternal(properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void profileSet(String key, Object value) {
        if (!mInit) { return; }
        JSONObject properties = null;
        try {
            properties = new JSONObject();
            properties.put(key, value);
            profileSetInternal(properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared end point for profile overwrites. It logs the full JSON before handing it to
     * user_set.
     */
    private void profileSetInternal(JSONObject properties) {
        if (!mInit) { return; }
        LogUtils.d("thinking profileSet:" + properties.toString());
        getThinkingSDK().user_set(properties);
    }

    @Override
    public void profileSetOnce(String propertiesJson) {
        if (!mInit) { return; }
        JSONObject properties = null;
        try {
            properties = new JSONObject(propertiesJson);
            profileSetOnceInternal(properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void profileSetOnce(String key, Object value) {
        if (!mInit) { return; }
        JSONObject properties = null;
        try {
            properties = new JSONObject();
            properties.put(key, value);
            profileSetOnceInternal(properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared end point for first-write-wins profile values through user_setOnce.
     */
    private void profileSetOnceInternal(JSONObject properties) {
        if (!mInit) { return; }
        LogUtils.d("thinking profileSet:" + properties.toString());
        getThinkingSDK().user_setOnce(properties);
    }

    @Override
    public void onCreate() {
        if (!mInit) {
            return;
        }
        try {
            JSONObject properties = new JSONObject();
            // The isfirst value comes from ReportSpUtils and is attached to the on_start event.
            properties.put("isfirst", ReportSpUtils.isFirst());
            trackEventInternal("on_start", properties);
        } catch (JSONException e) {
        }
    }

    @Override
    public void onResume() {
        if (!mInit) { return; }
        trackEventInternal("on_resume");
    }

    @Override
    public void onPause() {
        if (!mInit) { return; }
        // Besides the on_pause event, records the pause time in the profile as latest_appendtime.
        trackEventInternal("on_pause");
        try {
            JSONObject obj = new JSONObject();
            obj.put("latest_appendtime", TimeUtils.currentTime());
            profileSetInternal(obj);
        } catch (JSONException e) {
        }
    }

    @Override
    public void registerSuperProperties(String propertiesJson) {
        if (!mInit) { return; }
        try {
            // Invalid JSON or an SDK error is caught and only logged.
            getThinkingSDK().setSuperProperties(new JSONObject(propertiesJson));
        } catch (Exception e) {
            LogUtils.d("thinking registerSuperProperties: Exception");
        }
    }

    @Override
    public void clearSuperProperties() {
        if (!mInit) { return; }
        try {
            getThinkingSDK().clearSuperProperties();
        } catch (Exception e) {
            LogUtils.d("thinking clearSuperProperties: Exception");
        }
    }

    @Override
    public void updateName(String newName) {
        if (!mInit) { return; }
        try {
            // The profile's latest_role_name is set before the event, while the old name in the
            // event is read from OnLineRole.
            profileSet("latest_role_name", newName);
            JSONObject properties = new JSONObject();
            properties.put("old_role_name", OnLineRole.name());
            properties.put("new_role_name", newName);
            trackEventInternal("update_name", properties);
        } catch (Exception e) {
        }
    }

    private void addPublicParamsIfNeed(JSONObject properties, boolean withPublicParams) throws JSONException {
    }

}
