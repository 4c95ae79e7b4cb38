/*
 * Uploads the log files chosen for an upload task one request at a time, then sends the task's
 * overall status to the backend. The task counts as successful only when at least one file was
 * found and every file uploaded. The outcome is published as a FILE_UPLOAD_MSG, and the same
 * boolean is returned to the caller.
 */
package com.q1.sdk.apm.task.consumer;

import com.q1.common.net.okhttp.request.RequestCall;
import com.q1.common.util.GsonUtils;
import com.q1.common.util.OkHttpUtils;
import com.q1.sdk.apm.bean.Message;
import com.q1.sdk.apm.bean.Task;
import com.q1.sdk.apm.bean.UploadFileTaskExtraInfo;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.message.MsgPublisher;
import com.q1.sdk.apm.network.CommonResult;
import com.q1.sdk.apm.network.HttpHelper;
import com.q1.sdk.apm.network.Router;
import com.q1.sdk.apm.utils.Exceptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the log files of an upload task (AddUploadRecord), then reports the task status
 * (UpdateTaskStatus). taskInfo is an UploadFileTaskExtraInfo for crash (1) and block (2) logs, or
 * the log date "yyyyMMdd" for a task from the backend, which uploads that day's main log file.
 * Runs synchronously on the consumer thread.
 */
public class UploadFileConsumer {
    private static final String TAG = "Q1SDK_APM_Upload";
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAIL = 2;

    public boolean couldConsumeTask() {
        return true;
    }

    public boolean customTask(Task task) {
        List<File> files = filesOf(task.taskInfo);
        List<String> names = new ArrayList<>();
        // Finding no files counts as failure, so an empty or missing log directory reports
        // STATUS_FAIL.
        boolean success = !files.isEmpty();
        for (File file : files) {
            names.add(file.getName());
            // &= does not short-circuit, so each remaining file is still uploaded after one fails.
            success &= upload(task, file);
        }
        reportStatus(task.id, success ? STATUS_SUCCESS : STATUS_FAIL);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskId", task.id);
        result.put("success", success);
        result.put("files", names);
        // The message text is JSON such as {"taskId":"…","success":false,"files":["a.log"]}, with
        // the files listed in the order they were tried.
        MsgPublisher.getOrdinaryMsgBus().publishMsg(new Message(Message.Type.FILE_UPLOAD_MSG, GsonUtils.toJson(result)));
        return success;
    }

    private static List<File> filesOf(Object taskInfo) {
        List<File> files = new ArrayList<>();
        File[] list;
        if (taskInfo instanceof UploadFileTaskExtraInfo) {
            int type = ((UploadFileTaskExtraInfo) taskInfo).uploadType;
            // Any upload type other than the crash type reads block_log.
            String dir = type == UploadFileTaskExtraInfo.UPLOAD_TYPE_CRASH_LOG ? "crash_log" : "block_log";
            list = new File(LogUtils.logDir, dir).listFiles();
        } else {
            // The main log file of that day, and its rolled parts.
            final String prefix = "log_" + taskInfo;
            // Matches names that start with "log_" plus the date text and end in ".log", so a
            // longer name such as "log_<date>_1.log" is picked up too.
            list = new File(LogUtils.logDir).listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(".log"));
        }
        // listFiles returns null when the directory is missing or cannot be read, which leaves the
        // list empty.
        if (list != null) {
            for (File file : list) {
                // Subdirectories that happen to match are skipped.
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private static boolean upload(Task task, File file) {
        Map<String, Object> params = HttpHelper.appParams();
        params.put("taskId", task.id);
        params.put("fileName", file.getName());
        // Signing comes after taskId and fileName are added, so the signature covers them. The
        // file part added below is outside it.
        HttpHelper.putSignParams(params, null);

        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            body.addFormDataPart(entry.getKey(), entry.getValue().toString());
        }
        body.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        Request request = new Request.Builder().url(Router.makeUrl(Router.Cmd.AddUploadRecord)).post(body.build()).build();

        // try-with-resources closes the response, and its body, on every path.
        try (Response response = new RequestCall(request).call().execute()) {
            String text = response.body() == null ? "" : response.body().string();
            // Success needs both HTTP 200 and a CommonResult that reports success.
            if (response.code() == 200 && GsonUtils.toBean(text, CommonResult.class).success()) {
                LogUtils.i(TAG, "uploaded " + file.getName() + ", taskId: " + task.id);
                return true;
            }
            LogUtils.w(TAG, "upload failed, " + file.getName() + ", http " + response.code() + ": " + text);
        } catch (Exception e) {
            LogUtils.w(TAG, "upload failed, " + file.getName() + ": " + Exceptions.cause(e));
        }
        return false;
    }

    private static void reportStatus(String taskId, int status) {
        Map<String, Object> params = HttpHelper.appParams();
        params.put("taskId", taskId);
        params.put("status", status);
        HttpHelper.putSignParams(params, null);
        // A failure to send the status is only logged. It does not change the task's success or
        // the return value.
        try (Response response = OkHttpUtils.post().url(Router.makeUrl(Router.Cmd.UpdateTaskStatus))
                .params(params).build().call().execute()) {
            LogUtils.i(TAG, "task status " + status + " sent, taskId: " + taskId + ", http " + response.code());
        } catch (IOException e) {
            LogUtils.w(TAG, "task status not sent, taskId: " + taskId + ": " + Exceptions.cause(e));
        }
    }
}
