/*
 * Requests pending log upload tasks with a signed form POST and turns the answer into TaskManager
 * tasks on OkHttp's callback thread. The uuid is added before putSignParams runs. Each result
 * entry becomes a task of type 3 and status 0, created at the current time, whose taskInfo is the
 * date text; TaskManager then handles it like any other queued task.
 */
package com.q1.sdk.apm.fileserver;

import com.q1.common.util.OkHttpUtils;
import com.q1.sdk.apm.bean.Task;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.network.HttpHelper;
import com.q1.sdk.apm.network.Router;
import com.q1.sdk.apm.report.Properties;
import com.q1.sdk.apm.task.TaskManager;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the backend for log upload tasks (QueryLogUploadTask). The answer is
 * {"code":1,"message":"ok","result":[{"taskId":"..","logDate":"yyyyMMdd"}]}; each entry becomes an
 * upload task whose taskInfo is the log date.
 */
public class UploadFileAPI {
    private static final String TAG = "Q1SDK_APM_Upload";

    public void queryLogUploadTasks() {
        Map<String, Object> params = HttpHelper.appParams();
        // A missing uuid is sent as the text "null".
        params.put("uuid", String.valueOf(Properties.getParam("uuid")));
        HttpHelper.putSignParams(params, null);

        OkHttpUtils.post().url(Router.makeUrl(Router.Cmd.QueryLogUploadTask))
                .params(params)
                .build()
                .call()
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        LogUtils.w(TAG, "queryLogUploadTasks() failed: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body() == null ? "" : response.body().string();
                        try {
                            // The body is parsed before the status is checked, so a non-JSON body,
                            // even on a non-200 answer, goes to the catch and is logged as a bad
                            // answer.
                            JSONObject json = new JSONObject(body);
                            // Both HTTP 200 and "code":1 are required; optInt yields 0 when "code"
                            // is absent, which also counts as failure.
                            if (response.code() != 200 || json.optInt("code") != 1) {
                                LogUtils.w(TAG, "queryLogUploadTasks() http " + response.code() + ": " + body);
                                return;
                            }
                            JSONArray tasks = json.optJSONArray("result");
                            // A missing or non-array result gives null, so the loop adds no tasks.
                            for (int i = 0; tasks != null && i < tasks.length(); i++) {
                                JSONObject item = tasks.getJSONObject(i);
                                Task task = new Task();
                                // getString throws when taskId or logDate is missing; the catch
                                // ends the loop, so entries before the bad one stay queued and the
                                // later ones are dropped.
                                task.id = item.getString("taskId");
                                task.type = 3;
                                task.status = 0;
                                // Each item takes the time at which it is built, so these tasks
                                // sort after older queued tasks, since Task compares createTime.
                                task.createTime = System.currentTimeMillis();
                                task.taskInfo = item.getString("logDate");
                                TaskManager.getInstance().addTask(task);
                            }
                        } catch (Exception e) {
                            LogUtils.w(TAG, "queryLogUploadTasks() bad answer: " + body);
                        }
                    }
                });
    }
}
