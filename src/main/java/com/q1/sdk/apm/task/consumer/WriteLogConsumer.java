/*
 * Handles write-file tasks by appending the task's text to the "task_log" files, and always
 * reports success. A null taskInfo is written as "null".
 */
package com.q1.sdk.apm.task.consumer;

import com.q1.sdk.apm.bean.Task;
import com.q1.sdk.apm.log.LogUtils;

/**
 * Writes a write-file task's text to the "task_log" files.
 */
public class WriteLogConsumer {
    private static final String DIR = "task_log";
    private static final String TAG = "Q1SDK_APM_TASK";

    public boolean couldConsumeTask() {
        return true;
    }

    public boolean customTask(Task task) {
        LogUtils.write2File(DIR, TAG, String.valueOf(task.taskInfo));
        return true;
    }
}
