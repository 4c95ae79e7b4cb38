/*
 * Creates tasks: report tasks get type 1, and file-upload tasks get type 3 plus an
 * UploadFileTaskExtraInfo naming which log kind to upload. Every new task starts with status 0, a
 * random UUID as its id and the local clock as its creation time.
 */
package com.q1.sdk.apm.task;

import com.q1.sdk.apm.bean.Task;
import com.q1.sdk.apm.bean.UploadFileTaskExtraInfo;

import java.util.UUID;

/**
 * Builds new tasks (status 0) with a fresh id and the current time.
 */
public class TaskFactory {

    public static Task createReportTask() {
        return newTask(1);
    }

    public static Task createUploadFileTask(int fileType) {
        Task task = newTask(3);
        UploadFileTaskExtraInfo info = new UploadFileTaskExtraInfo();
        info.uploadType = fileType;
        task.taskInfo = info;
        return task;
    }

    private static Task newTask(int type) {
        Task task = new Task();
        // A random UUID keeps ids distinct without any shared counter, so tasks can be built on
        // any thread.
        task.id = UUID.randomUUID().toString();
        task.type = type;
        task.status = 0;
        task.createTime = System.currentTimeMillis();
        return task;
    }
}
