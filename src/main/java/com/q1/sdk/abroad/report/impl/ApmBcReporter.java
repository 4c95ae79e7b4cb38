/*
 * Turns start and user events into property maps and queues them as report tasks for the APM task
 * manager; it does not send them itself. trackStartEvent merges device-wide public properties with
 * an ExtInfo JSON string and queues event type 1. trackUserEvent builds role properties, falling
 * back to the currently recorded online role, and queues event type 2. Both paths share putExtra,
 * which parses the caller's semicolon-separated extra string and adds SDK, package, user and
 * report-counter fields.
 */
package com.q1.sdk.abroad.report.impl;

import android.os.Build;
import android.text.TextUtils;

import com.q1.sdk.abroad.core.Q1Sdk;
import com.q1.sdk.abroad.report.IBcReporter;
import com.q1.sdk.abroad.report.entity.EventParams;
import com.q1.sdk.abroad.report.util.OnLineRole;
import com.q1.sdk.abroad.repository.ReportRepository;
import com.q1.sdk.abroad.service.ServiceFactory;
import com.q1.sdk.abroad.util.AccountUtils;
import com.q1.sdk.abroad.util.MetaUtils;
import com.q1.sdk.abroad.util.Q1SpUtils;
import com.q1.sdk.abroad.util.Q1Utils;
import com.q1.sdk.abroad.util.TimeUtils;
import com.q1.sdk.apm.bean.ReportInfo;
import com.q1.sdk.apm.bean.Task;
import com.q1.sdk.apm.event.Event;
import com.q1.sdk.apm.task.TaskFactory;
import com.q1.sdk.apm.task.TaskManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApmBcReporter implements IBcReporter {

  @Override
  public void trackStartEvent(EventParams params) {
    String action = params.getAction();
    StringBuilder sb = new StringBuilder();
    // Only the onCreate action gets the stored start count prefixed. With a count of 3 and extra
    // "a=1" the string becomes "startNum=3;a=1", and ExtInfo holds both entries as string values.
    if ("onCreate".equals(action)) {
      sb.append("startNum=" + Q1SpUtils.getStartNum() + ";");
    }
    // A null extra is appended as the text "null", which has no '=' and so adds no pair in
    // putExtra.
    sb.append(params.getExtra());

    // ConcurrentHashMap refuses null values, so every public property copied in must be non-null
    // or putAll throws NullPointerException; action is guarded below for the same reason.
    final ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<>();
    properties.putAll(getPublicProperties());
    putExtra(properties, sb.toString());
    if (!TextUtils.isEmpty(action)) {
      properties.put("action", action);
    }
    // Event type 1 marks a start event here, while trackUserEvent uses type 2.
    Event event = new Event().params(properties).eventType(1);

    Task task = TaskFactory.createReportTask();
    task.taskInfo = new ReportInfo(ReportInfo.Type.EVENT, event);
    TaskManager.getInstance().addTask(task);
  }

  /**
   * StartTime is the timestamp taken when this method runs.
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

  @Override
  public void trackUserEvent(EventParams params) {
    // The role map, including ExtInfo, is built before the empty-action check, so a missing action
    // still reads every source but queues nothing.
    Map<String, Object> properties =
        getRoleParams(params.getServerId(), params.getRoleId(),
            params.getRoleName(), params.getRoleLevel(),
            params.getUserId(), params.getAction(), params.getExtra());

    if (TextUtils.isEmpty(params.getAction())) {
      return;
    }
    // The role-login flag is set before the task is queued, so it does not depend on the outcome
    // of the report.
    if (params.getAction().equals("login")) { //登录标记
      Q1Sdk.sharedInstance().setRoleLogin(true);
    }

    // ConcurrentHashMap rejects null values, so each role field and fallback written by
    // getRoleParams must be non-null here or putAll throws.
    final ConcurrentHashMap<String, Object> eventProperties = new ConcurrentHashMap<>();
    eventProperties.putAll(properties);
    Event event = new Event().params(eventProperties).eventType(2);
    Task task = TaskFactory.createReportTask();
    task.taskInfo = new ReportInfo(ReportInfo.Type.EVENT, event);
    TaskManager.getInstance().addTask(task);
  }

  private void putExtra(Map<String, Object> properties) {
    putExtra(properties, null);
  }

  private void putExtra(Map<String, Object> properties, String extra) {
    // With no application set, the method returns before adding ExtInfo, so the event goes out
    // without that key and the extra string is dropped.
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
            // Only entries that split into exactly two parts are kept. "a=b=c" gives three parts
            // and "a=" gives one (split drops the trailing empty part), so both are skipped.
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
      // These fields are written after the parsed pairs, so an extra key named sdkver, userId,
      // index and so on is overwritten.
      obj.put("sdkver", Q1Utils.getVersion());
      obj.put("packageName", Q1Sdk.sharedInstance().getContext().getPackageName());
      obj.put("_androidid", Q1Utils.androidId());
      obj.put("userId", AccountUtils.getUserId());
      obj.put("start_time",
          ServiceFactory.obtain(ReportRepository.class).getStartTime()
      );
      obj.put("index", ServiceFactory.obtain(ReportRepository.class).getIndex());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    properties.put("ExtInfo", obj.toString());
  }

  private Map<String, Object> getRoleParams(
      int serverId, String roleId, String roleName, int level,
      String userId, String action, String extra) {
    Map<String, Object> properties = new HashMap<>();
    properties.put("APPID", MetaUtils.appId());
    // Zero or negative numbers and empty strings count as not given and fall back to the role
    // recorded in OnLineRole. An empty userId falls back to the account's user id.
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

}
