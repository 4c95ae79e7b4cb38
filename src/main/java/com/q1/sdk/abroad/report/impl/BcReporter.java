/*
 * Builds start and role event properties, signs them with an MD5 over selected fields plus the app
 * log key, and posts them over HTTP to routed URLs. Each track method fills a map, adds Sign, and
 * calls reportAppData. That method runs the POST on a single background thread, so requests go out
 * one at a time in call order. trackUserEvent also keeps OnLineRole in step with the action:
 * create or login stores the role, logout clears it, and later events with empty role fields fall
 * back to it. ExtInfo here can also carry a check id read from preferences.
 */
package com.q1.sdk.abroad.report.impl;

import android.os.Build;
import android.text.TextUtils;

import bolts.Task;

import com.q1.sdk.abroad.core.Q1Sdk;
import com.q1.sdk.abroad.http.HttpExecutor;
import com.q1.sdk.abroad.http.HttpResp;
import com.q1.sdk.abroad.http.Router;
import com.q1.sdk.abroad.report.IBcReporter;
import com.q1.sdk.abroad.report.entity.EventParams;
import com.q1.sdk.abroad.report.entity.ReportEntity;
import com.q1.sdk.abroad.report.util.OnLineRole;
import com.q1.sdk.abroad.repository.ReportRepository;
import com.q1.sdk.abroad.service.ServiceFactory;
import com.q1.sdk.abroad.util.AccountUtils;
import com.q1.sdk.abroad.util.DigestUtils;
import com.q1.sdk.abroad.util.GsonUtils;
import com.q1.sdk.abroad.util.LogUtils;
import com.q1.sdk.abroad.util.MetaUtils;
import com.q1.sdk.abroad.util.Q1SpUtils;
import com.q1.sdk.abroad.util.Q1Utils;
import com.q1.sdk.abroad.util.SpUtils;
import com.q1.sdk.abroad.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class BcReporter implements IBcReporter {
  /**
   * One worker thread serves all reports of this instance, so posts never overlap and run in the
   * order they were queued.
   */
  private Executor mExecutor = Executors.newSingleThreadExecutor();

  @Override
  public void trackStartEvent(EventParams params) {
    Map<String, Object> properties = getPublicProperties();
    String action = params.getAction();
    properties.put("action", action);
    // Sign is computed before ExtInfo is added, and sign reads only fixed keys, so neither ExtInfo
    // nor action is covered by it.
    properties.put("Sign", sign(properties));
    StringBuilder sb = new StringBuilder();
    // With a start count of 3 and extra "a=1", the string becomes "startNum=3;a=1".
    if ("onCreate".equals(action)) {
      sb.append("startNum=" + Q1SpUtils.getStartNum() + ";");
    }
    sb.append(params.getExtra());
    putExtra(properties, sb.toString());
    reportAppData(Router.Cmd.LOG_START, properties);
  }


  @Override
  public void trackUserEvent(EventParams params) {
    Map<String, Object> properties =
        getRoleParams(params.getServerId(), params.getRoleId(),
            params.getRoleName(), params.getRoleLevel(),
            params.getUserId(), params.getAction(), params.getExtra());

    // Role params are already built here; an empty action sends nothing and leaves OnLineRole
    // unchanged.
    if (TextUtils.isEmpty(params.getAction())) {
      return;
    }
    if (params.getAction().equals("login")) { //登录标记
      Q1Sdk.sharedInstance().setRoleLogin(true);
    }
    // getRoleParams already ran, so this event carries the given or previously stored role. The
    // save only affects later events that leave role fields empty.
    if (params.getAction().equals("create") || params.getAction()
        .equals("login")) {
      OnLineRole.save(params);
    }
    if (params.getAction().equals("sdkLogout") || params.getAction()
        .equals("logout")) {
      OnLineRole.clean();
    }
    // Signing must follow getRoleParams, because the hash covers ServerID and LoginTime as placed
    // in the map, fallback values included.
    properties.put("Sign", signRoleParams(properties));
    reportAppData(Router.Cmd.LOG_LOGIN, properties);
  }

  private void reportAppDataInternal(String url,
      Map<String, Object> params) {
    // Start events carry lowercase "action" and user events "Action"; the value is used only in
    // the log lines.
    Object action;
    if (params.containsKey("action")) {
      action = params.get("action");
    } else {
      action = params.get("Action");
    }
    HttpResp response = HttpExecutor.doPost(url, params);
    LogUtils.d("url: " + url);
    LogUtils.d("params: " + GsonUtils.toJson(params));
    LogUtils.d("response: " + response.getBody());
    // Any status other than 200 is logged as a failure without parsing the body. With 200, the
    // body's code must equal 1 to count as success.
    if (response.getResponseCode() != 200) {
      LogUtils.d("上报失败, " + response.getResponseCode() + " , " + action);
      return;
    }

    ReportEntity report = GsonUtils.toBean(response.getBody(), ReportEntity.class);
    if (report.getCode() == 1) {
      LogUtils.d("上报成功, " + action);
    } else {
      LogUtils.d("上报失败, " + response.getResponseCode() + " , " + action);
    }
  }

  /**
   * Adds the stored check id under "checkid" only when the stored value is non-empty; otherwise
   * ExtInfo goes out without that key.
   */
  private void setCheckID(JSONObject obj) {
    String checkID = SpUtils.getString("q1_checkid");
    if (TextUtils.isEmpty(checkID)) {
      return;
    }
    try {
      obj.put("checkid", checkID);
    } catch (JSONException e) {
      LogUtils.d("setCheckID error : " + e.getMessage());
    }
  }

  /**
   * The URL is built, and params read, on the worker thread when the task runs, so the caller must
   * not change the map after this call.
   */
  private void reportAppData(final Router.Cmd cmd, final Map<String, Object> params) {
    Task.call(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        String url = Router.makeUrl(cmd);
        reportAppDataInternal(url, params);
        return null;
      }
    }, mExecutor);
  }

  private void putExtra(Map<String, Object> properties) {
    putExtra(properties, null);
  }

  private void putExtra(Map<String, Object> properties, String extra) {
    if (Q1Sdk.sharedInstance().getApplication() == null) {
      return;
    }
    JSONObject obj = new JSONObject();
    try {
      // extra holds key=value pairs separated by ';'
      if (!TextUtils.isEmpty(extra)) {
        String[] split = extra.split(";");
        for (String exp : split) {
          if (exp != null) {
            String[] pair = exp.split("=");
            if (pair.length == 2) {
              String key = pair[0];
              String value = pair[1];
              if (key != null && value != null) {
                obj.put(key, value);
              }
            }
          }
        }
      }
      obj.put("sdkver", Q1Utils.getVersion());
      obj.put("packageName", Q1Sdk.sharedInstance().getContext().getPackageName());
      obj.put("_androidid", Q1Utils.androidId());
      obj.put("userId", AccountUtils.getUserId());
      obj.put("start_time",
          ServiceFactory.obtain(ReportRepository.class).getStartTime()
      );
      obj.put("index", ServiceFactory.obtain(ReportRepository.class).getIndex());
      // The check id is added last, so it is skipped if any earlier put throws.
      setCheckID(obj);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    properties.put("ExtInfo", obj.toString());
  }

  /**
   * StartTime is the timestamp at this call and is one of the fields sign hashes, so it must be in
   * the map before sign runs.
   */
  private Map<String, Object> getPublicProperties() {
    Map<String, Object> properties = new HashMap<>();
    properties.put("APPID", MetaUtils.appId());
    properties.put("OS", "Android");
    properties.put("MOD", Build.MODEL);
    properties.put("VER", Build.VERSION.RELEASE);
    properties.put("UUID", Q1Utils.uuid());
    properties.put("RADID", MetaUtils.radid());
    properties.put("RSID", MetaUtils.rsid());
    properties.put("PID", MetaUtils.pid());
    properties.put("StartTime", TimeUtils.getNowTimeStamp());
    properties.put("MAC", Q1Utils.getLocalMac());
    properties.put("Location", Q1Utils.location());
    properties.put("ConnType", Q1Utils.connectionType());
    properties.put("android_id", Q1Utils.androidId());
    properties.put("ActorID", OnLineRole.id());
    return properties;
  }

  private Map<String, Object> getRoleParams(
      int serverId, String roleId, String roleName, int level,
      String userId, String action, String extra) {
    Map<String, Object> properties = new HashMap<>();
    properties.put("APPID", MetaUtils.appId());
    properties.put("ServerID", serverId <= 0 ? OnLineRole.serverId() : serverId);
    properties.put("ActorID", TextUtils.isEmpty(roleId) ? OnLineRole.id() : roleId);
    properties.put("ActorName", TextUtils.isEmpty(roleName) ? OnLineRole.name() : roleName);
    properties.put("ActorLevel", level <= 0 ? OnLineRole.level() : level);
    properties.put("User", TextUtils.isEmpty(userId) ? AccountUtils.getUserId() : userId);
    properties.put("PID", MetaUtils.pid());
    properties.put("IP", Q1Utils.getIpAddress(true));
    properties.put("MAC", Q1Utils.getLocalMac());
    properties.put("UUID", Q1Utils.uuid());
    properties.put("RADID", MetaUtils.radid());
    properties.put("RSID", MetaUtils.rsid());
    properties.put("LoginTime", TimeUtils.getNowTimeStamp());
    properties.put("Action", action);
    properties.put("OS", "Android");
    putExtra(properties, extra);
    return properties;
  }

  /**
   * Joins ten map values and the app log key with "_" in a fixed order and returns their MD5. For
   * example, PID p and APPID a give "p_a_Android_..." ending in the key; an absent key joins as
   * the text "null".
   */
  private static String sign(Map<String, Object> properties) {
    String appLogKey = Q1Utils.appLogKey();
    return DigestUtils.getMD5(TextUtils.join("_", new Object[]{
        properties.get("PID"),
        properties.get("APPID"),
        properties.get("OS"),
        properties.get("MOD"),
        properties.get("VER"),
        properties.get("MAC"),
        properties.get("UUID"),
        properties.get("RADID"),
        properties.get("RSID"),
        properties.get("StartTime"),
        appLogKey
    }));
  }

  /**
   * Hashes APPID, MAC, UUID, RADID, RSID, LoginTime, ServerID and the key in that order. ActorID,
   * ActorName, Action and ExtInfo are left out, so changing them does not change Sign.
   */
  private static String signRoleParams(Map<String, Object> properties) {
    String appLogKey = Q1Utils.appLogKey();
    return DigestUtils.getMD5(TextUtils.join("_", new Object[]{
        properties.get("APPID"),
        properties.get("MAC"),
        properties.get("UUID"),
        properties.get("RADID"),
        properties.get("RSID"),
        properties.get("LoginTime"),
        properties.get("ServerID"),
        appLogKey
    }));
  }
}
