/*
 * Routes a report task to its destination and tells the task store when it is finished. Event
 * bodies that were stored as JSON text are parsed back into Event objects first. Overseas events
 * are handed to RealBcReporter with their task id attached, and the task stays pending. Domestic
 * events and every other report type become a map passed to the report callback, after which
 * TASK_CONSUMED is published.
 */
package com.q1.sdk.apm.task.consumer;

import com.q1.sdk.apm.bean.Message;
import com.q1.sdk.apm.bean.ReportInfo;
import com.q1.sdk.apm.bean.Task;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.event.Event;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.message.MsgPublisher;
import com.q1.sdk.apm.report.RealBcReporter;
import com.q1.sdk.apm.report.ReportCallbackV2;
import com.q1.sdk.apm.report.ReportDataManager;
import com.q1.sdk.apm.utils.JsonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a report task: overseas events go to RealBcReporter, whose answer later deletes
 * (TASK_CONSUMED) or stores (TASK_CONSUMED_FAIL) the task; everything else goes to the registered
 * report callback.
 * Logs here stay below WARNING, so they never queue LOG reports of their own.
 */
public class ReportConsumer {
    private static final String TAG = "Q1SDK_APM_Report";

    public boolean couldConsumeTask() {
        return true;
    }

    /**
     * Returns false while RealBcReporter still owns the task, true once it is done.
     */
    public boolean customTask(Task task) {
        // A task without ReportInfo is reported as consumed, so it is deleted instead of being
        // retried forever.
        if (!(task.taskInfo instanceof ReportInfo)) {
            LogUtils.i(TAG, "unknown report task dropped, taskId: " + task.id);
            return consumed(task);
        }
        ReportInfo info = (ReportInfo) task.taskInfo;
        Object body = info.reportBody;

        // An event task restored from storage carries its body as JSON text. If the text does not
        // parse, the body stays a String and takes the generic map path below.
        if (info.reportType == ReportInfo.Type.EVENT && body instanceof String) {
            Event event = JsonUtil.JsonToEventBean((String) body);
            if (event != null) {
                body = event;
            }
        }

        if (body instanceof Event) {
            Event event = (Event) body;
            // String.valueOf turns a missing value into "null", so only a stored true or "true"
            // (in any case) selects the overseas path.
            if ("true".equalsIgnoreCase(String.valueOf(ReportDataManager.getInstance().getData("isOverSea")))) {
                // The copy keeps TASK_ID out of event.params, and TASK_ID is what lets the
                // reporter's answer find this task again.
                ConcurrentHashMap<String, Object> property = new ConcurrentHashMap<>(event.params);
                property.put("TASK_ID", task.id);
                // eventType 2 goes to the user-event call. Every other value, including 1, goes to
                // the start-event call.
                if (event.eventType == 2) {
                    RealBcReporter.trackUserEvent(property);
                } else {
                    RealBcReporter.trackStartEvent(property);
                }
                // False tells the caller the task is not done yet. Its deletion or storage waits
                // for RealBcReporter's answer message.
                return false;
            }
            callback(info.reportType, new HashMap<String, Object>(event.params));
            return consumed(task);
        }

        // Example: a crash body "java.lang.RuntimeException: x" is not JSON, so the map becomes
        // {content: body, action: "apm_crash"}. A body {"a":1} of type EVENT becomes {a: 1,
        // action: "apm_event"}.
        Map<String, Object> map = toMap(String.valueOf(body));
        // An action already present in the body wins over the type's default.
        if (!map.containsKey("action")) {
            map.put("action", defaultAction(info.reportType));
        }
        callback(info.reportType, map);
        return consumed(task);
    }

    private static void callback(int reportType, Map<String, Object> map) {
        // The V2 callback is preferred because it also receives the report type.
        ReportCallbackV2 callbackV2 = Q1ApmSDK.getGlobalReportCallbackV2();
        if (callbackV2 != null) {
            callbackV2.apmReportEvent(reportType, map);
        } else {
            Q1ApmSDK.getGlobalReportCallback().apmReportEvent(map);
        }
    }

    private static boolean consumed(Task task) {
        MsgPublisher.getOrdinaryMsgBus().publishMsg(new Message(Message.Type.TASK_CONSUMED, task.id));
        return true;
    }

    /**
     * The fields of a JSON object body, else the body under "content".
     */
    private static Map<String, Object> toMap(String body) {
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(body);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt keeps nested JSONObject and JSONArray values as they are, rather than
                // turning them into text.
                map.put(key, json.opt(key));
            }
        } catch (JSONException e) {
            map.put("content", body);
        }
        return map;
    }

    private static String defaultAction(int reportType) {
        switch (reportType) {
            case ReportInfo.Type.CRASH:
                return "apm_crash";
            case ReportInfo.Type.BLOCK:
                return "apm_block";
            case ReportInfo.Type.LOG:
                return "apm_log";
            default:
                return "apm_event";
        }
    }
}
